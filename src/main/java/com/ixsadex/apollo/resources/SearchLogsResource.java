/*
 * Keeps a per-collection search-logs Solr collection in step with the "searchLogs" feature and
 * accepts search log events for logging. The feature callback looks up the owning collection in
 * the cache. When the feature is enabled, the callback creates the search-logs collection if the
 * cache lacks it, sizing it from feature params and configuration. When the feature is disabled,
 * the callback deletes that collection only if a purge flag is set. The searchlog endpoint
 * reshapes an incoming Solr event into a SearchLogEvent, with the query, timing, hit count and
 * flattened params, and passes it to SearchLogger.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SearchLogsClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.SearchLogEvent;
import com.ixsadex.apollo.common.models.SearchLogSolrEvent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.util.Date;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("searchLogs")
@Path("/searchLogs")
public class SearchLogsResource extends AbstractResource implements SearchLogsClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SearchLogsResource.class);

  private ConfigurationComponent config;
  private final CollectionComponent cache;
  private final CollectionManager collectionManager;
  private final SearchClusterComponent searchClusterComponent;
  private final SearchLogger searchLogger;

  @Inject
  public SearchLogsResource(ConfigurationComponent config, CollectionComponent cache, CollectionManager collectionManager,
                            SearchClusterComponent searchClusterComponent,
                            ServiceInstanceFactory serviceInstanceFactory, SearchLogger searchLogger) throws Exception {
    super(serviceInstanceFactory);
    this.config = config;
    this.cache = cache;
    this.collectionManager = collectionManager;
    this.searchClusterComponent = searchClusterComponent;
    this.searchLogger = searchLogger;
  }

  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {
    LOG.info(feature.name + " feature was changed: " + feature.enabled);

    Optional<Collection> collectionOption;

    try {
      // Only a failed lookup is an error (500); an absent collection falls through to the warning
      // branch at the end.
      collectionOption = cache.getCollection(feature.collectionId);
    }
    catch (final Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Unable to read collection " + feature.collectionId, e);
    }

    if (collectionOption.isPresent()) {
      Collection collection = collectionOption.get();

      // Both names derive from the parent collection's id, so create and delete target the same
      // collection for a given parent.
      String searchLogsCollectionName = config.getSearchLogsCollectionName(collection.id);
      String searchLogsClusterName = config.getSearchLogsClusterName(collection.id);
      // Wraps the feature params as a Commons Configuration so they can be passed alongside the
      // file-based configuration subsets below.
      MapConfiguration featureParamConfig = new MapConfiguration(feature.params);

      if (feature.enabled) {
        try {
          // Checking the cache first lets repeated enable callbacks do nothing; any failure in the
          // check, sizing or creation becomes a 500 through the catch below.
          if (!cache.hasCollection(searchLogsCollectionName)) {
            int commitWithin = config.solrCommitWithin;

            Collection searchLogsCollection = new Collection(searchLogsCollectionName,
              new Date(), searchLogsClusterName,
              commitWithin, null);
            searchLogsCollection.type = Collection.CollectionType.SEARCHLOGS;
            searchLogsCollection.setRelatedCollectionId(feature.collectionId);

            // The lookup receives the feature params, the per-collection subset
            // "com.ixsadex.apollo.solr.searchlogs.<name>" and the shared default subset in that
            // order, with 1 as the default value.
            searchLogsCollection.solrParams.replicationFactor = ConfigurationComponent.getPropertyFromConfigurations("replicationFactor", 1,
              new Configuration[]{featureParamConfig,
              config.getConfiguration().subset("com.ixsadex.apollo.solr.searchlogs." + searchLogsCollectionName),
              config.getConfiguration().subset("com.ixsadex.apollo.solr.searchlogs.default")}
            );
            // The cast is needed for access to the live-nodes cache; a client of another type
            // throws ClassCastException, which the catch turns into a 500.
            SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(searchLogsClusterName);
            // Unlike replicationFactor, only the feature params are consulted; the default is the
            // live node count, so with 3 live nodes and no numShards param the collection gets 3
            // shards.
            searchLogsCollection.solrParams.numShards = ConfigurationComponent.getPropertyFromConfigurations("numShards",
                                    solrClient.getSolrLiveNodesCache().getLiveNodes().size(), new Configuration[]{featureParamConfig});

            collectionManager.createCollection(searchLogsCollection, false);
          }
          else {
            LOG.debug("Solr collection {} already exists, nothing to do", searchLogsCollectionName);
          }
        }
        catch (Exception e) {
          String error = "Unable to create " + feature.name + " collection";
          LOG.error(error, e);
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
        }
      }
      else {
        // Disabling alone keeps the stored logs; deletion needs a purge param whose string form
        // parses as true, ignoring case, so "TRUE" purges but "yes" or "1" does not.
        Boolean purge = false;
        if (feature.params.get("purge") != null) {
          purge = Boolean.parseBoolean(feature.params.get("purge").toString());
        }
        if(purge) {
          try {
            if (cache.hasCollection(searchLogsCollectionName)) {
              collectionManager.deleteCollection(searchLogsCollectionName, true, false,
                  IfMatchHeader.DEFAULT.toInt());
            } else {
              LOG.debug("No Solr collection {}, nothing to do", searchLogsCollectionName);
            }
          } catch (Exception e) {
            String error = "Unable to delete " + feature.name + " collection";
            LOG.error(error, e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
          }
        }
      }
    }
    else {
      // No error is raised, so the caller still gets a successful empty response for an unknown
      // collection.
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("{collection}/searchlog")
  public void searchLogs(@PathParam("collection") String collectionId, SearchLogSolrEvent searchLogSolrEvent) throws RESTError {
    // The collection id from the path is used as given; it is not checked against the cache.
    SearchLogEvent searchLogEvent = convertToSearchEvent(collectionId, searchLogSolrEvent);
    LOG.info("Logging search: " + searchLogEvent);
    searchLogger.log(searchLogEvent);
  }

  private SearchLogEvent convertToSearchEvent(String collectionId, SearchLogSolrEvent searchLogSolrEvent) {
    SearchLogEvent searchLogEvent = new SearchLogEvent();
    searchLogEvent.collection = collectionId;
    String query = getQuery(searchLogSolrEvent);
    // q stays unset when the request carried no q parameter.
    if(query != null) {
      searchLogEvent.q = query;
    }
    searchLogEvent.qtime = searchLogSolrEvent.getQTime();
    searchLogEvent.numdocs = searchLogSolrEvent.getNumFound();
    // The literal "NOW" is stored rather than a computed time.
    searchLogEvent.timestamp = "NOW";
    searchLogEvent.params = convertToMultiValued(searchLogSolrEvent.getQueryParams());
    return searchLogEvent;
  }

  /**
   * Returns only the first q value, or null when the key is missing or maps to null; any further q
   * values still reach the event through the flattened params.
   */
  private String getQuery(SearchLogSolrEvent searchLogSolrEvent) {
    Map<String, String[]> solrParams = searchLogSolrEvent.getQueryParams();
    if(solrParams.containsKey("q")) {
      String[] query = solrParams.get("q");
      if(query != null) {
        return query[0];
      }
    }
    return null;
  }

  /**
   * Each key's array becomes a list in array order, e.g. fq=["a","b"] gives fq → a, b; a key with
   * an empty array never calls add, so it is absent from the result.
   */
  private MultivaluedMap<String, String> convertToMultiValued(Map<String, String[]> params) {
    MultivaluedMap<String, String> newParams = new MultivaluedHashMap<>();
    for(String key : params.keySet()) {
      for(String value : params.get(key)) {
        newParams.add(key, value);
      }
    }
    return newParams;
  }
}
