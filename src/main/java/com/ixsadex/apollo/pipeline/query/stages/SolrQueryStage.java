/*
 * Sends the pipeline's current request to Solr and turns the reply into the pipeline response. The
 * collection and request handler come from context properties, and the handler is checked against
 * the stage's allowed list. All request parameters are then copied into a SearchRequest, which is
 * sent as GET or POST according to the config while the call is timed into message.totalTime. The
 * trimmed body is classified by its first character as XML, JSON or raw text, and QTime and
 * numFound are extracted where possible. When the collection's searchLogs feature is enabled and
 * both values were found, a SearchLogEvent is written. The message is returned with the Solr
 * headers (minus Content-Type) and the parsed entity.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.SearchLogEvent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.XMLResponse;

import java.nio.charset.Charset;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class SolrQueryStage extends QueryStage<SolrQueryStageConfig> {
  /**
   * Shared by all instances; used for debug traces of the request and for warnings when parsing or
   * search logging fails.
   */
  private static Logger LOG = LoggerFactory.getLogger(SolrQueryStage.class);

  private final CollectionComponent collectionComponent;
  private final SearchLogger searchLogger;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrQueryStage(SearchClusterComponent searchClusterComponent,
      CollectionComponent collectionComponent,
      SearchLogger searchLogger) {
    this.collectionComponent = collectionComponent;
    this.searchLogger = searchLogger;
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, SolrQueryStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    // Both values are read from the pipeline context, not from the stage config, and are required;
    // a null for either throws before any Solr call.
    String collectionId = context.getProperty("collection", String.class);
    String requestHandler = context.getProperty("requestHandler", String.class);
    String httpMethod = stageConfig.getHttpMethod();
    List<String> allowedRequestHandlers = stageConfig.getAllowedRequestHandlers();

    if (collectionId == null)
    {
      throw new IllegalStateException("Missing required 'collection' property");
    }
    if (requestHandler == null) {
      throw new IllegalStateException("Missing required 'requestHandler' property");
    }

    // "select" is always allowed. Any other handler must be listed in the config; for example,
    // "terms" with allowedRequestHandlers ["suggest"] fails here, and with a null list it fails at
    // the next check instead.
    if ((!requestHandler.equals("select")) && (allowedRequestHandlers != null) && (!allowedRequestHandlers.contains(requestHandler))) {
      throw new IllegalStateException("Request Handler '" + requestHandler + "' not allowed. Please configure this requestHandler in the solr-query stage");
    }
    if ((!requestHandler.equals("select")) && (allowedRequestHandlers == null)) {
      throw new IllegalStateException("Request handler '" + requestHandler + "' not allowed. No custom request handlers are configured in the solr-query stage.");
    }


    // q is read before the Fusion flag is added below; the flag does not change q, but it is part
    // of the parameters copied into the Solr request.
    String q = message.request.getFirstParam("q");
    //Flags this request as a Fusion query
    message.request.putSingleParam("isFusionQuery", "true");
    Optional<Collection> collectionEntry = this.collectionComponent.getCollection(collectionId);
    if (!collectionEntry.isPresent());

    Collection collectionObj = collectionEntry.get();
    // The Solr-side collection name comes from the collection's solrParams, while the Solr client
    // is picked by the collection's id.
    String solrCollectionName = collectionObj.solrParams.name;

    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionObj.id);
    SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollectionName, q, requestHandler);
    // Every request parameter is forwarded, including q again and the isFusionQuery flag.
    searchRequest.additionalParams.putAll(message.request.getParams());
    LOG.debug("Doing search request for collection=" + collectionObj);

    // The timer covers the HTTP call and the reading of the body, because totalTime is taken only
    // after readEntity.
    long startTime = System.currentTimeMillis();
    Response clientResponse;
    switch(httpMethod){
      case "GET":
        // GET sends the parameters in the query string and passes no extra headers.
        clientResponse = solrClient.getSearchAPI().doGetRequestFullResponse(searchRequest.getUrl(), searchRequest.getParams(), null, true);
               break;
      case "POST":
        // POST sends the same parameters as a form-encoded body, with an empty RequestParams for
        // the URL and an explicit form Content-Type header.
        MultivaluedMap<String, String> requestHeaders = new MultivaluedHashMap<>();
        requestHeaders.putSingle("Content-Type", "application/x-www-form-urlencoded");
        clientResponse = solrClient.getSearchAPI().doPostRequestFullResponse(searchRequest.getUrl(), new RequestParams(), requestHeaders, Entity.entity(searchRequest.getParams(), MediaType.APPLICATION_FORM_URLENCODED_TYPE), true);
        break;
      default:
        // Any method other than the exact strings "GET" or "POST" lands here; a null httpMethod
        // makes the switch throw NullPointerException instead.
        throw new IllegalStateException("The HTTP method type '" + httpMethod + "' is invalid. Please configure the stage to GET or POST");
    }

    Optional<MediaType> respMediaType;
    if(clientResponse.getHeaders().containsKey("Content-Type")) {
      // The Content-Type header is parsed only to recover an optional charset parameter for
      // building the entity.
      respMediaType = Optional.of(MediaType.valueOf(clientResponse.getHeaders().getFirst("Content-Type").toString()));
    } else {
      respMediaType = Optional.absent();
    }

    // Trimming the body lets leading whitespace not affect the first-character check below.
    String resp = clientResponse.readEntity(String.class).trim();
    message.totalTime = System.currentTimeMillis() - startTime;
    Optional<Charset> charset;
    if(respMediaType.isPresent() && respMediaType.get().getParameters().containsKey("charset")) {
      // For example, "application/xml; charset=UTF-8" yields the UTF-8 charset; an unknown charset
      // name makes Charset.forName throw out of the stage.
      charset = Optional.of(Charset.forName(respMediaType.get().getParameters().get("charset")));
    } else {
      charset = Optional.absent();
    }

     // The forwarded headers are every Solr response header except Content-Type.
     MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    Object entity = null;
     headers.putAll(clientResponse.getStringHeaders());
     headers.remove("Content-Type");
    Optional<Integer> qtime;
    Optional<Integer> numFound;
    // A body starting with "<" is treated as XML; if parsing fails, the body is kept raw.
    if(resp.startsWith("<")) {
      try {
        XMLResponse xmlResponse;
        if(charset.isPresent()) {
          xmlResponse = XMLResponse.create(resp, charset.get());
        } else {
          xmlResponse = XMLResponse.create(resp);
        }

        entity = xmlResponse;
        // XPath picks the QTime element's text inside responseHeader, and the text is parsed as an
        // int.
        Optional<Object> qtimeOptional = xmlResponse.query("/response/lst[@name=\'responseHeader\']/*[@name=\'QTime\']/text()");
        if(qtimeOptional.isPresent()) {
          qtime = Optional.of(Integer.parseInt((String)qtimeOptional.get()));
        } else {
          qtime = Optional.absent();
        }

        // Standard results carry numFound as an attribute of result. Grouped responses have no
        // result element, so the grouped matches count is used instead.
        Optional<Object> numFoundOptional = xmlResponse.query("/response/result/@numFound");
        if(numFoundOptional.isPresent()) {
          numFound = Optional.of(Integer.parseInt((String)numFoundOptional.get()));
        } else {
          Optional<Object> groupMatchesOptional = xmlResponse.query("/response/lst[@name=\'grouped\']/lst/int[@name=\'matches\']/text()");
          if(groupMatchesOptional.isPresent()) {
            numFound = Optional.of(Integer.parseInt((String)groupMatchesOptional.get()));
          } else {
            numFound = Optional.absent();
          }
        }
      } catch (Exception e) {
        LOG.warn("Error while parsing XML response; we won't be able add this query to the search log. Some downstream stages may be affected. Exception was: ", e);
        entity = RawResponse.create(resp, respMediaType, charset);
        qtime = Optional.absent();
        numFound = Optional.absent();
      }
    } else if(!resp.startsWith("{") && !resp.startsWith("[")) {
      entity = RawResponse.create(resp, respMediaType, charset);
      qtime = Optional.absent();
      numFound = Optional.absent();
    } else {
      try {
        JSONResponse jsonResponse = JSONResponse.create(resp);
        entity = jsonResponse;
        // The casts expect the JSON query to return Integer; any other type throws, which the
        // catch below turns into a raw entity.
        Optional<Object> qtimeOptional = jsonResponse.query("/responseHeader/QTime");
        if(qtimeOptional.isPresent()) {
          qtime = Optional.of((Integer)qtimeOptional.get());
        } else {
          qtime = Optional.absent();
        }

        Optional<Object> numFoundOptional = jsonResponse.query("/response/numFound");
        if(numFoundOptional.isPresent()) {
          numFound = Optional.of((Integer)numFoundOptional.get());
        } else {
          // The wildcard takes matches from a field under "grouped" when a grouped response has no
          // top-level numFound.
          Optional<Object> groupMatchesOptional = jsonResponse.query("/grouped/*/matches");
          if(groupMatchesOptional.isPresent()) {
            numFound = Optional.of((Integer)groupMatchesOptional.get());
          } else {
            numFound = Optional.absent();
          }
        }
      } catch (Exception e) {
        LOG.warn("Error while parsing JSON response; we won't be able add this query to the search log. Some downstream stages may be affected. Exception was: ", e);
        entity = RawResponse.create(resp, respMediaType, charset);
        qtime = Optional.absent();
        numFound = Optional.absent();
      }
    }

    Optional<Feature> searchLogsFeature = collectionObj.getFeature("searchLogs");
    // Logging happens only when the feature exists, is enabled, and both QTime and numFound were
    // extracted; otherwise just a warning is written.
    if(searchLogsFeature.isPresent() && searchLogsFeature.get().enabled) {
      if(qtime.isPresent() && numFound.isPresent()) {
        SearchLogEvent logEvent = new SearchLogEvent();
        logEvent.collection = collectionId;
        logEvent.q = q;
        logEvent.qtime = qtime.get().intValue();
        logEvent.totaltime = message.totalTime;
        logEvent.numdocs = numFound.get().intValue();
        logEvent.httpMethod = httpMethod;
        // A request-supplied timestamp parameter is used as is; without it the event is stamped
        // with the literal "NOW".
        if(message.request.getFirstParam("timestamp") != null) {
          logEvent.timestamp = message.request.getFirstParam("timestamp");
        } else {
          logEvent.timestamp = "NOW";
        }

        // The logged params include the isFusionQuery flag added earlier.
        logEvent.params = message.request.getParams();
        LOG.debug("Logging search: " + logEvent);
        this.searchLogger.log(logEvent);
      } else {
        LOG.warn("Could not extract QTime or numFound/matches from the response, will not log this search");
      }
    }

    // Builds the outgoing message from the filtered headers, the XML, JSON or raw entity, and the
    // measured totalTime.
    return message.withResponse(headers, entity, message.totalTime);
  }

  public Class<SolrQueryStageConfig> getStageConfigClass() {
    return SolrQueryStageConfig.class;
  }
}
