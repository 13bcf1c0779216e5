package com.ixsadex.apollo.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the service a resource class or client interface belongs to. Services are registered in
 * and looked up from service discovery under this name (plus the API version, see {@link Version}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceName {
  /**
   * The bare name without version; Version adds it, so "signals" is registered as "signals-v1".
   */
  String value();
}
