/*
 * REST endpoints under /signals that take user events for a collection and pass them to the
 * pipeline component, which indexes them into that collection's signals store. They also provide a
 * callback that creates or removes the backing Solr collections when the signals feature changes.
 * Both intake paths first look the collection up in the collection cache. The JSON POST path also
 * insists that the signals feature is present and enabled. The GET path builds events from the
 * request parameters and headers and answers with an image whether or not the event was stored.
 * The feature callback gets collection and cluster names from SignalConfig and hands creation and
 * deletion to CollectionManager.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.signal.SignalConfig;
import com.ixsadex.apollo.service.signal.SignalErrors;
import com.ixsadex.apollo.service.signal.SignalToPipelineComponent;
import com.ixsadex.apollo.service.signal.utils.EventTrackerUtils;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("signals")
@Path("/signals")
public class SignalResource extends AbstractResource implements SignalClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SignalResource.class);

  public static final String NAME = "signals";

  private final SignalConfig config;
  private final SignalToPipelineComponent solr;
  private final CollectionComponent cache;
  private final Meter storedSignals;
  private final CollectionManager collectionManager;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SignalResource(
    SignalConfig config,
    SignalToPipelineComponent solr,
    CollectionComponent cache,
    CollectionManager collectionManager,
    MetricRegistry metricRegistry,
   ServiceInstanceFactory serviceInstanceFactory,
   SearchClusterComponent searchClusterComponent
  ) throws Exception {
    super(serviceInstanceFactory);
    this.config = config;
    this.solr = solr;
    this.cache = cache;
    this.collectionManager = collectionManager;
    // The meter is registered under this class's name plus storedSignals; createSignals marks it
    // with the size of each batch that passes the feature check.
    this.storedSignals = metricRegistry.meter(MetricRegistry.name(getClass(), "storedSignals"));
    this.searchClusterComponent = searchClusterComponent;
  }


  /**
   * Accepts a JSON array of events for the collection in the path and returns no body. The
   * pipeline, commit and async values go unchanged to sendSignalBatch: a missing commit arrives as
   * false and a missing async as null.
   */
  @POST
  @Path("{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Timed
  public void createSignals(
                             @PathParam("collection") String collectionId,
                             @QueryParam("pipeline") String pipelineId,
                             @QueryParam("commit") boolean commit,
                             @QueryParam("async") Boolean async,
                             List<Event> signals
                             ) throws RESTError {

    Optional<Collection> collection;
    try {
      // A failed cache lookup is reported as a 500 that carries the collection-not-found error
      // code and the cause.
      collection = cache.getCollection(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, SignalErrors.CollectionNotFound);
      }
    } catch (Exception e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        SignalErrors.CollectionNotFound, "Could not read collection settings from cache", e);
    }

    // The batch goes through only if a signals feature exists and its enabled flag is set;
    // otherwise a 403 is raised before anything is counted or sent.
    Optional<Feature> feature = collection.get().getFeature("signals");
    if (!feature.isPresent() || !(feature.get()).enabled) {
      throw new RESTError(Response.Status.FORBIDDEN, SignalErrors.SignalsNotEnabled);
    }

    // The meter is marked before sending, so it counts these signals even if the pipeline call
    // below fails.
    storedSignals.mark(signals.size());

    try {
      // Any failure while building or sending the batch becomes a 500 with the general error code.
      solr.sendSignalBatch(collectionId, signals, pipelineId, commit, async);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Solr error: ", e);
    }
  }

  /**
   * Tracking endpoint meant to be loaded as an image. The event data comes from the query
   * parameters, headers and servlet request rather than from a body, and the reply is the image
   * built by EventTrackerUtils.
   */
  @GET
  @Path("{collection}/i")
  @Produces("image/png")
  public Response processIncomingRequest(@PathParam("collection") String collectionId,
                                         @Context RequestParams params,
                                         @Context HttpHeaders headers,
                                         @Context HttpServletRequest req) throws Exception {
    LOG.debug("Incoming request params are " + params);
    LOG.debug("Incoming request headers are " + headers);

    Optional<Collection> collection = cache.getCollection(collectionId);
    // If the collection or its signals entry is missing, the event is dropped with only a warning,
    // so the caller gets the same image either way.
    if (collection.isPresent()) {
      // Goes ahead when the collection's features map contains a signals key.
      if (collection.get().features.containsKey("signals")) {
        List<Event> signals = EventTrackerUtils.convertWebEventToFusionSignal(params, headers.getRequestHeaders(), req);
        // Reads the first converted event, so the conversion must yield at least one event.
        LOG.debug("The Signal is " + signals.get(0).toString());
        LOG.info("Indexing the event as a signal to collection "+collectionId);
        // Sent to the default signals ingest pipeline without a commit and with async set to true.
        solr.sendSignalBatch(collectionId, signals, SignalConstants.SIGNALS_INGEST_PIPELINE, false, true);
      } else{
        LOG.warn("Signals feature not enable for collection '"+collectionId+"'. Skipping signal event");
      }
    } else {
      LOG.warn("Collection '" + collectionId+"' is not present. Skipping signal event");
    }
    // a response is written once, so each request gets its own pixel, whatever the outcome
    return EventTrackerUtils.getImageResponse();
  }


  /**
   * Called when a collection's signals feature changes. When the feature is enabled, it makes sure
   * the signals collection exists, and the aggregation collection too if its name differs. When
   * disabled, it deletes them only if the feature params ask for a purge.
   */
  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {

    LOG.info("Signal collection feature was changed: "+feature.enabled);

    // Feature changes for collections the cache does not know are ignored with a warning.
    if (cache.hasCollection(feature.collectionId)) {
      try {
        final String signalsCollection = config.getSolrSignalCollection(feature.collectionId);
        final String signalsAggrCollection = config.getSolrSignalAggrCollection(feature.collectionId);
        final String searchClusterName = config.getSignalSearchClusterName(feature.collectionId);

        final MapConfiguration featureParamConfig = new MapConfiguration(feature.params);

        // The cast expects the named search cluster to be served by a SolrCloud client. Its
        // live-node count becomes the default shard count for collections created below: for
        // example, 3 live nodes give numShards 3 unless the feature params set numShards.
        SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(searchClusterName);

        int numNodes = solrClient.getSolrLiveNodesCache().getLiveNodes().size();

        if (feature.enabled) {
          if (!cache.hasCollection(signalsCollection)) {
            createCollection(feature.collectionId, signalsCollection, searchClusterName, numNodes, featureParamConfig);
          } else {
            LOG.debug("Solr collection {} already exists, nothing to do", signalsCollection);
          }

          // When both names resolve to the same collection, this step is skipped so that one
          // collection is not created twice.
          if (!signalsAggrCollection.equals(signalsCollection) && !cache.hasCollection(signalsAggrCollection)) {
            createCollection(feature.collectionId, signalsAggrCollection, searchClusterName, numNodes, featureParamConfig);
          } else {
            LOG.debug("Solr collection {} already exists, nothing to do", signalsAggrCollection);
          }

        } else {
          // purge is read through toString and parseBoolean, so both a Boolean true and the string
          // "TRUE" in any case count. A missing entry leaves it false, and the collections are
          // kept.
          Boolean purge = false;
          if (feature.params.get("purge") != null) {
            purge = Boolean.parseBoolean(feature.params.get("purge").toString());
          }
          if (purge) {
            try {
              if (cache.hasCollection(signalsCollection)) {
                collectionManager.deleteCollection(signalsCollection, true, false, IfMatchHeader.DEFAULT.toInt());
              } else {
                LOG.debug("No Solr collection {}, nothing to do", signalsCollection);
              }

              if (!signalsAggrCollection.equals(signalsCollection) && cache.hasCollection(signalsAggrCollection)) {
                collectionManager.deleteCollection(signalsAggrCollection, true, false, IfMatchHeader.DEFAULT.toInt());
              } else {
                LOG.debug("No Solr collection {}, nothing to do", signalsAggrCollection);
              }

            } catch (Exception e) {
              final String error = "Unable to delete " + feature.name +" collections";
              LOG.error(error, e);
              throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
            }
          } // else - without purge the collections are kept as they are
        }
      } catch (Exception e) {
        // A failure in name lookup, client lookup, creation or deletion becomes a 500 whose
        // message says create or delete according to feature.enabled.
        throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          Errors.General, "Unable to "+(feature.enabled ? "create" : "delete")+" signals collection", e);
      }

    } else {
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
    }

  }

  /**
   * Builds a SIGNALS-type collection model that points back to the user collection it serves and
   * asks CollectionManager to create it. numShards holds the live-node count passed from
   * changeCallback.
   */
  private void createCollection(String relatedCollectionId, String collectionId, String searchClusterName, Integer numShards, MapConfiguration featureParamConfig) throws RESTError {
    int commitWithin = config.solrCommitWithin;

    Collection collection = new Collection(collectionId, new Date(), searchClusterName, commitWithin, null);
    collection.type = Collection.CollectionType.SIGNALS;
    collection.setRelatedCollectionId(relatedCollectionId);

    // The candidate sources for replicationFactor are passed in this order: feature params, the
    // configuration subset named after the signal search cluster, then the default-cluster subset,
    // with 1 as the default value.
    collection.solrParams.replicationFactor = ConfigurationComponent.getPropertyFromConfigurations("replicationFactor",
      1,
      new Configuration[] {
        featureParamConfig,
        config.getConfiguration().subset(config.getSignalSearchClusterName(relatedCollectionId)),
        config.getConfiguration().subset("com.ixsadex.apollo.signal.default.cluster.name")
      });

    // Only the feature params are consulted for numShards, and the live-node count passed in is
    // the default.
    collection.solrParams.numShards = ConfigurationComponent.getPropertyFromConfigurations("numShards",
      numShards,
      new Configuration[] {
        featureParamConfig
      });

    collectionManager.createCollection(collection, false);
  }
}
