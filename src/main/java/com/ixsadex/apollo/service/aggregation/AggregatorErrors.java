package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.common.error.ErrorType;

public class AggregatorErrors {

  /**
   * Component reference for Aggregators.
   */
  public static final String COMPONENT = "AGGR";

  /**
   * Codes must be unique within COMPONENT "AGGR"; changing a code changes the error identity
   * clients see.
   */
  public static final ErrorType Unknown = register(0, "An unknown aggregator error occurred");

  public static final ErrorType SolrError = register(1, "Solr communication error");

  public static final ErrorType InvalidParameters = register(2, "Invalid request parameters");

  /**
   * Register an error type with a specific code and default message.
   *
   * @param code    A unique code.
   * @param message A default message for this error type.
   * @return an instance of {@link ErrorType} for aggregator errors.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
