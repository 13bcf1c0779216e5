package com.ixsadex.apollo.service.aggregation.functions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a FunctionBuilder class with the function types it builds, so FunctionLoadingModule can find
 * it by scanning.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FunctionName {
  // One builder can serve several type names. Runtime retention lets the scan see the annotation.
  String[] value();
}
