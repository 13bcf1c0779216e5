/*
 * Holds names shared by collection-related code: service names and REST paths for collections,
 * stopwords and synonyms, the default request handler and profile names, and the suffix and field
 * name used for stored parameters.
 */
package com.ixsadex.apollo.common;

public class CollectionConstants {
  public static final String SERVICE_NAME = "collections";
  public static final String API_PATH = "/collections";

  public static final String DEFAULT_REQUEST_HANDLER = "select";

  public static final String ZK_COLLECTION_PATH = "/collections";

  public static final String STOPWORDS_SERVICE_NAME = "stopwords";
  public static final String STOPWORDS_API_PATH = "/stopwords";

  public static final String SYNONYMS_SERVICE_NAME = "synonyms";
  public static final String SYNONYMS_API_PATH = "/synonyms";

  public static final String DEFAULT_QUERY_PROFILE = "default";
  public static final String DEFAULT_INDEX_PROFILE = "default";

  public static final String DEFAULT_STORED_PARAMETER_SUFFIX = "_stored_parameters";
  public static final String DEFAULT_PARAMETERS_FIELD = "parameters_ss";

}
