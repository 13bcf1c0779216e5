package com.ixsadex.apollo.startup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to run once every one of its parameters is ready, that is once a
 * {@link com.ixsadex.apollo.startup.events.ReadyEvent} for an object of the parameter's type was
 * posted. An object is ready itself once all its own {@code @WhenReady} methods ran.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WhenReady {
}
