/*
 * Holds configuration keys, collection name suffixes and field names for signal records. It also
 * has a helper that turns a collection name into its aggregation collection name, and the set of
 * aggregation bookkeeping fields.
 */
package com.ixsadex.apollo.common;

import java.util.HashSet;
import java.util.Set;

public class SignalConstants {

  public static final String CONFIG_PREFIX = "com.ixsadex.apollo.signal";
  public static final String DEFAULT_CLUSTERNAME = CONFIG_PREFIX + ".default.cluster.name";
  public static final String DEFAULT_SIGNAL_SEARCH_CLUSTER = "default";
  public static final String DEFAULT_SOLR_SIGNAL_SUFFIX = "_signals";
  public static final String DEFAULT_SOLR_SIGNAL_AGGR_SUFFIX = "_aggr";
  /**
   * Evaluates to "_signals_aggr", unlike DEFAULT_SOLR_SIGNAL_AGGR_SUFFIX, which is only "_aggr".
   */
  public static final String SIGNAL_AGGREGATION_SUFFIX = DEFAULT_SOLR_SIGNAL_SUFFIX + "_aggr";

  public static final String F_ID = "id";

  // linked to query signals
  public static final String F_EVENT_ID = "id";
  public static final String F_ENTITY_ID = "entity_id_s";
  public static final String F_DOC_ID = "doc_id_s";
  public static final String F_QUERY = "query_s";
  public static final String F_QUERY_ANALYZED = "query_t";
  public static final String F_QUERY_ORIGINAL = "query_orig_s";
  public static final String F_FILTERS = "filters_s";
  public static final String F_FILTERS_ORIGINAL = "filters_orig_ss";
  public static final String F_QUERY_TIME = "query_time_tdt";
  public static final String F_TIMESTAMP = "timestamp_tdt";
  public static final String F_TZ_TIMESTAMP = "tz_timestamp_txt";
  public static final String F_FLAG = "flag_s";

  // linked to signals
  public static final String F_TYPE = "type_s";
  public static final String F_TITLE = "title_s";
  public static final String F_WEIGHT = "weight_d";
  public static final String F_COUNT = "count_i";
  public static final String F_USER_ID = "user_id_s";
  public static final String F_SESSION_ID = "session_id_s";
  public static final String F_SESSION_START_TIME = "session_start_time_tdt";
  public static final String F_URL = "url_s";

  // linked to aggregated signals
  public static final String F_AGGR_TYPE = "aggr_type_s";
  public static final String F_AGGR_ID = "aggr_id_s";
  public static final String F_AGGR_VERSION = "_version_";
  public static final String F_AGGR_JOB_ID = "aggr_job_id_s";


  public static final String SIGNALS_INGEST_PIPELINE = "_signals_ingest";

  public static final String F_ENTITY_TYPE = "entity_type_s";

  public static final String UNKNOWN = "unknown";

  /**
   * Appends "_signals_aggr" unless the name already ends with it. "shop" becomes
   * "shop_signals_aggr", which is then returned as is, while "shop_signals" becomes
   * "shop_signals_signals_aggr". A null name throws NullPointerException.
   */
  public static String ensureAggregationSuffix(String collection) {
    if (!collection.endsWith(SIGNAL_AGGREGATION_SUFFIX)) {
      collection = collection + SIGNAL_AGGREGATION_SUFFIX;
    }
    return collection;
  }

  public static Set<String> aggregatorFields = new HashSet<String>();
  static {
    // The static block fills this once with the four aggregation fields (id, job id, type and
    // version); the set is public and modifiable.
    aggregatorFields.add(F_AGGR_ID);
    aggregatorFields.add(F_AGGR_JOB_ID);
    aggregatorFields.add(F_AGGR_TYPE);
    aggregatorFields.add(F_AGGR_VERSION);
  }

}
