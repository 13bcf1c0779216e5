/*
 * Method-level audit settings read at runtime by the audit dispatcher; enabled has no default, so
 * it must always be given.
 */
package com.ixsadex.apollo.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Audit {

  boolean enabled();
  boolean inputEntity() default true;
  boolean outputEntity() default true;
}
