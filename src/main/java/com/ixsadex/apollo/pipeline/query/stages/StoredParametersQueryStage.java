/*
 * Expands a short request key into a stored list of query parameters. When the request has the
 * parameter named by the config's key, its first value is used as the id of a record in the
 * "<collection>_stored_parameters" store. Each "field=value" string in that record's parameters_ss
 * list is added to the request. A RESTError from the lookup is logged, and the query goes on
 * unchanged. A missing collection or key always throws.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.StoredParametersStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.tinkerpop.blueprints.Element;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class StoredParametersQueryStage extends QueryStage<StoredParametersStageConfig>
{

  /**
   * Names the config type that process receives.
   */
  public Class getStageConfigClass() {
    return StoredParametersStageConfig.class;
  }

  private static final Logger log = LoggerFactory.getLogger(StoredParametersQueryStage.class);

  private final SolrStore solrStore;

  @Inject
  public StoredParametersQueryStage(SolrStore solrStore)
  {
    this.solrStore = solrStore;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, StoredParametersStageConfig config, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback)
      throws Exception
  {
    String collection = context.getProperty("collection", String.class);
    // Null and empty collection names are both rejected, because the name forms the
    // stored-parameters collection below.
    if ((null == collection) || (collection.isEmpty())) {
      throw new IllegalStateException("Missing required 'collection' property");
    }

    String key = config.getKey();
    if ((null == key) || (key.isEmpty())) {
      throw new IllegalStateException("Stage configuration is missing required 'key' property");
    }
    Request request = message.request;
    // Without the key parameter on the request, the stage does nothing and returns the message as
    // is.
    if (request.hasParam(key)) {
      String keyValue = request.getFirstFieldValue(key);
      try {
        // For example, collection "products" looks up its records in "products_stored_parameters".
        final String storedParameterCollection = collection + "_stored_parameters";
        final Element storedParametersRecord = this.solrStore.getSingleItem(keyValue, "generic",storedParameterCollection);
        // The record's parameters_ss property is read as a list of "field=value" strings.
        final List<String> parameters = ((List)storedParametersRecord.getProperty("parameters_ss"));

        for(final String parameter : parameters) {
          // Entries with no "=" are skipped; the value is all that follows the first "=", so a value
          // that contains "=" is kept whole.
          final String[] elements = parameter.split("=", 2);
          if((null != elements) && (elements.length == 2)) {
            // Both sides are trimmed, so the entry " rows = 20 " adds the field "rows" with the
            // value "20".
            final String field = elements[0].trim();
            final String value = elements[1].trim();
            message.request.addParam(field,value);
          }
        }
      } catch (RESTError error) {
        // Only RESTError is caught here; any other exception from the lookup or from reading the
        // record propagates out of the stage.
        log.error("Error looking up parameters from Solr. We will attempt the original query, but without any stored parameters added",error);
      }
    }
    // The request was changed in place, so the same message is passed on.
    return message;
  }
}
