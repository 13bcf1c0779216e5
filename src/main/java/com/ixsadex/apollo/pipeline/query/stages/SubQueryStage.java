/*
 * Runs a secondary Solr query against a configured collection and stores the parsed result in the
 * pipeline context under the config's key; the message's response is left unchanged. The query
 * parameters are built in order from chosen parent request parameters, rollup strings made from
 * DocumentResult lists in the context, fixed config parameters, and wt=json. After the
 * authorization and collection checks, the request is sent as GET or POST with the configured
 * headers. The JSON reply is then read into a SearchAPI.SearchResponse.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SubQueryStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class SubQueryStage extends QueryStage<SubQueryStageConfig> {
  private static Logger LOG = LoggerFactory.getLogger(SubQueryStage.class);

  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SubQueryStage(SearchClusterComponent searchClusterComponent,
                       CollectionComponent collectionComponent) {
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, SubQueryStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    // Holds only what is sent in the sub-query; the parent request's parameters are not copied
    // wholesale.
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    String collectionId = stageConfig.getCollectionId();
    String httpMethod = stageConfig.getMethod();

    AuthorizationContext authorizationContext = context.getProperty("authorizationContext", AuthorizationContext.class);
    // Authorization is checked as if proxying to Solr, using the configured collection and
    // handler, and it fails before any parameters are built.
    if (!authorizationContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", new Object[] { collectionId, stageConfig.getHandler() })) {
      throw new Exception("Access to Collection '" + collectionId + "' is not authorized");
    }

    if (stageConfig.getParentParams() != null) {
      for (String param : stageConfig.getParentParams()) {
        // Every value of each listed parent parameter is copied; parameters missing from the
        // request are skipped.
        if (message.request.hasParam(param)) {
          Collection<String> values = message.request.getParam(param);
          for (String value : values) {
            queryParams.add(param, value);
          }
        }
      }
    }

    if (stageConfig.getRollupKeys() != null) {
      for (String key : stageConfig.getRollupKeys()) {
        if (context.hasProperty(key)) {
          // Each context list becomes a space-separated group in parentheses, with "^weight" added
          // where a weight exists; for example, doc a with weight 2 and doc b without a weight
          // give "(a^2 b)".
          List<DocumentResult> results = (List)context.getProperty(key, new TypeReference<List<DocumentResult>>() {});
          StringBuilder value = new StringBuilder();
          boolean first = true;
          for (DocumentResult result : results) {
            if (first) {
              first = false;
              value.append("(");
            } else {
              value.append(" ");
            }
            value.append(result.getDocId());
            if (result.getWeight() != null) {
              value.append("^").append(result.getWeight());
            }
          }
          // An empty list leaves the builder empty, so an empty string is still added under the
          // key.
          if (value.length() > 0) {
            value.append(")");
          }
          queryParams.add(key, value.toString());
        }
      }
    }

    // Config parameters are added after the parent and rollup values, so a shared name ends up
    // with several values.
    for (KeyValue paramAndValue : stageConfig.getParams()) {
      queryParams.add(paramAndValue.getKey(), paramAndValue.getValue());
    }
    // wt=json is always added, so the reply can be read by the JSON mapper below.
    queryParams.add("wt", "json");

    MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    for (KeyValue paramAndValue : stageConfig.getHeaders()) {
      headers.add(paramAndValue.getKey(), paramAndValue.getValue());
    }

    // Two checks run: the collection must be registered, and its entry must then be present.
    if (!collectionComponent.hasCollection(collectionId)) {
      throw new IllegalStateException("collection '" + collectionId + "' is not an existing collection");
    }
    Optional<com.ixsadex.apollo.common.models.Collection> collectionEntry = collectionComponent.getCollection(collectionId);
    if (!collectionEntry.isPresent()) {
      throw new IllegalStateException("Collection '" + collectionId + "' does not exist");
    }
    com.ixsadex.apollo.common.models.Collection collectionObj = collectionEntry.get();

    String solrCollectionName = collectionObj.solrParams.name;
    // q comes only from the parameters built above, so it is null unless a parent or config
    // parameter supplied it.
    String q = queryParams.getFirst("q");
    //Flags this request as a Fusion query
    message.request.putSingleParam("isFusionQuery", "true");

    // The isFusionQuery flag set just above goes on the parent request, not into queryParams, so
    // it is not sent with this sub-query.
    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionObj.id);
    SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollectionName, q, stageConfig.getHandler());
    searchRequest.additionalParams.putAll(queryParams);
    LOG.debug("Doing search request for collection {} with query {} and params {}", new Object[] { collectionObj, q, queryParams });

    Response clientResponse;
    switch(httpMethod){
      case "GET":
        // GET sends the parameters in the query string together with the configured headers.
        clientResponse = solrClient.getSearchAPI().doGetRequestFullResponse(searchRequest.getUrl(), searchRequest.getParams(), headers);
        break;
      case "POST":
        // For POST, the form Content-Type replaces any configured value for that header, and the
        // parameters go in the form body.
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        clientResponse = solrClient.getSearchAPI().doPostRequestFullResponse(searchRequest.getUrl(), new RequestParams(), headers, Entity.entity(searchRequest.getParams(), MediaType.APPLICATION_FORM_URLENCODED_TYPE));
        break;
      default:
        // Any other method string lands here; a null method makes the switch throw
        // NullPointerException instead.
        throw new IllegalStateException("The value " + httpMethod + "of variable 'httpMethod' in the context is invalid. It should be either GET or POST.");
    }

    String resp = clientResponse.readEntity(String.class);

    ObjectMapper objectMapper = ObjectMapperFactory.create();
    // A reply that cannot be mapped to SearchResponse throws out of the stage, and nothing is
    // stored in the context.
    SearchAPI.SearchResponse searchResponse = objectMapper.readValue(resp, SearchAPI.SearchResponse.class);
    // Later stages read the sub-query result from the context under the config's key, for example
    // as rollup input.
    context.setProperty(stageConfig.getKey(), searchResponse);
    return message;
  }

  /**
   * Names the config type that process receives.
   */
  public Class<SubQueryStageConfig> getStageConfigClass()
  {
    return SubQueryStageConfig.class;
  }
}
