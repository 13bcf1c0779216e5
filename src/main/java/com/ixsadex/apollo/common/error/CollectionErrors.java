package com.ixsadex.apollo.common.error;

/**
 * Error types for collections, their features, schemas and Solr configuration, registered under
 * the "COL" prefix.
 */
public class CollectionErrors {
  /**
   * Code ranges: 0XX generic, 1XX Solr, 2XX schema and config. A repeated code makes register
   * throw and the class fail to initialize.
   */
  public static final String COMPONENT = "COL";

  // 0XX - generic errors:
  public static final ErrorType Unknown = register(0, "An unknown collection error occurred");
  public static final ErrorType NotExists = register(1, "Collection does not exist");
  public static final ErrorType InvalidCollection = register(2, "Invalid collection");
  public static final ErrorType FeatureNotExists = register(3, "Feature does not exist");

  // 1XX - Solr errors:
  public static final ErrorType SolrAPI = register(100, "Solr API error");
  /**
   * Shown as "COL-0101: Operation not supported in non SolrCloud clustering mode".
   */
  public static final ErrorType UnsupportedOperationInNonCloudMode = register(101,
      "Operation not supported in non SolrCloud clustering mode");

  // 2XX - schema and configuration errors:
  public static final ErrorType FieldExists = register(200, "Field already exists");
  public static final ErrorType FieldNotExists = register(201, "Field does not exist");
  public static final ErrorType ForbidRemovingField = register(202, "Field can not be removed");
  public static final ErrorType FileNotExists = register(203, "Config file does not exist");

  /**
   * Types exist in the registry only once this class is initialized; until then, valueOf yields
   * unregistered copies.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
