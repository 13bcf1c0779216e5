package com.ixsadex.apollo.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate that this method acts on stateful or non-stateful
 * data
 *
 * Effectively, this attaches job metadata to a call and wraps it in a straightforward way to handle stateful jobs in
 * a jax-rs fashion
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Stateful {

  /**
   * Should be url safe type used for further requests -- irrelevant if not redirecting
   * To use generated response as part of subsequent calloree pipeline, add this to batch call and
   * set redirectAll to true
   */
  String type() default "";

  /**
   * Id associated with -- will use "Id" if unspecified -- warning: this is dodgy.
   */
  String param() default "";


  /**
   * Should redirect to resumable call associated with type for callee -- if this is true, the original
   * response that would normally be received will not be returned
   */
  boolean redirectAll() default false;

  /**
   * Collects all callers to resumable jobs and returns results -- only useful when calee is part of a pipeline
   */
  boolean collectAll() default false;

  // Interface fields are implicitly public static final, so this is a shared constant wherever the
  // annotation is visible.
  static final String REDIRECT = "_redirect";
}
