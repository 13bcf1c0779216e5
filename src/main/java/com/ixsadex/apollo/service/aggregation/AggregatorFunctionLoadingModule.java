package com.ixsadex.apollo.service.aggregation;

/**
 * Binds the function builders for an injector built without Governator (the Spark job's), which
 * does not install the auto-bound {@link FunctionLoadingModule}.
 */
public class AggregatorFunctionLoadingModule extends FunctionLoadingModule {
}
