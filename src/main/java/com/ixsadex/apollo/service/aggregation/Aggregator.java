/*
 * Runtime-retained marker on types, which AggregatorLoadingModule scans for to find
 * AggregatorBuilder classes.
 */
package com.ixsadex.apollo.service.aggregation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Aggregator {
}
