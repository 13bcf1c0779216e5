/*
 * A REST resource for collection records. It lists, creates, overwrites, reads and deletes them
 * through CollectionManager. It also manages per-collection feature settings, which live inside
 * the collection record and are merged with the default FeatureSpecs from FeatureStore. Finally it
 * reports Solr-side stats and cluster status. Endpoints that return a versioned record put that
 * version in an ETag header through the injected response. Endpoints that write accept If-Match,
 * which defaults to "-1", and pass its int value down as the expected version. Stats reach Solr
 * through SearchClusterComponent and query either every active SolrCloud replica or a single
 * standalone core.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.CoreAdminAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("collections")
@Path("/collections")
@Produces({"application/json"})
@Consumes({"application/json"})
public class CollectionResource extends AbstractResource
  implements CollectionClientResource
{
  private static final Logger LOG = LoggerFactory.getLogger(CollectionResource.class);

  private final CollectionManager collectionManager;
  private final CollectionStore collectionStore;
  private final FeatureStore featureStore;
  private final SearchClusterComponent searchClusterComponent;
  private final CollectionMetricHelper collectionMetrics;
  private final ClientComponent clientComponent;

  // Injected per request by JAX-RS and used only by setEtagHeader.
  @Context
  private HttpServletResponse response;

  @Inject
  public CollectionResource(ServiceInstanceFactory serviceFactory, CollectionManager collectionManager, CollectionStore collectionStore, FeatureStore featureStore, SearchClusterComponent searchClusterComponent, ClientComponent clientComponent, CollectionMetricHelper collectionMetrics)
    throws Exception
  {
    super(serviceFactory);
    this.collectionMetrics = collectionMetrics;
    LOG.debug("Initializing {}", CollectionResource.class);

    this.featureStore = featureStore;
    this.collectionManager = collectionManager;
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;

    LOG.debug("Successfully initialized {}", CollectionResource.class);
  }

  @GET
  @Timed
  public List<Collection>
    getCollections(@Context AuthorizationContext context)
    throws RESTError
  {
    // Each collection is checked as if the caller had asked for it through getCollection with its
    // id. Collections the caller may not see are silently dropped, so an empty list can mean no
    // access as well as no collections.
    List<Collection> authorizedCollections = new ArrayList<Collection>();
    for (Collection collection : this.collectionManager.getCollections()) {
      if (context.isAuthorized(CollectionClientResource.class, "getCollection", new Object[]{collection.id}))
      {
        authorizedCollections.add(collection);
      }
    }

    return authorizedCollections;
  }

  @POST
  @Timed
  public Collection createCollection(Collection collection)
    throws RESTError
  {
    ItemReadStore.ItemAndVersion<Collection> newVersion = this.collectionManager.createCollection(collection);
    // The second argument makes the tag weak, so version 3 is sent as W/"3".
    EntityTag t = new EntityTag(Integer.toString(newVersion.version()), true);
    setEtagHeader(t);
    return newVersion.get();
  }

  @PUT
  @Path("{collection}")
  @Timed
  public Collection overwriteCollection(@PathParam("collection") String collectionId, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, Collection collection)
    throws RESTError
  {
    // With no If-Match header the default "-1" is parsed and passed through unchanged.
    ItemReadStore.ItemAndVersion<Collection> newVersion = this.collectionManager.overwriteCollection(collectionId, ifMatch.toInt(), collection);
    EntityTag t = new EntityTag(Integer.toString(newVersion.version()), true);
    setEtagHeader(t);
    return newVersion.get();
  }

  @GET
  @Path("{collection}")
  @Timed
  public Collection getCollection(@PathParam("collection") String collectionId)
    throws RESTError
  {
    // An ETag is set only when the record exists; a missing record leads to a 404 with no header.
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      EntityTag t = new EntityTag(Integer.toString(collection.version()), true);
      setEtagHeader(t);
      return collection.get();
    }

    throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
  }

  // Shared by every endpoint that reports a version. The response must already be injected when it
  // is called.
  private void setEtagHeader(EntityTag t)
  {
    try
    {
      this.response.addHeader("ETag", t.toString());
    }
    catch (IllegalStateException e) {
      // the header can no longer be set; the response goes out without an ETag
    }
  }

  @DELETE
  @Path("{collection}")
  @Timed
  public void deleteCollection(@PathParam("collection") String collectionId, @QueryParam("solr") @DefaultValue("false") Boolean deleteFromSolr, @QueryParam("purge") @DefaultValue("false") Boolean purge, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
    throws RESTError
  {
    this.collectionManager.deleteCollection(collectionId, deleteFromSolr, purge, ifMatch.toInt());
  }

  // Starts from the spec's default feature for this collection, overlays the stored params, and
  // takes enabled from the stored feature. For example, defaults {a:1, b:2} with stored {b:5}
  // resolve to {a:1, b:5}. With no stored feature, the default is returned as is.
  private Feature resolveFeature(String collectionId, Optional<Feature> feature, FeatureSpec spec)
  {
    Feature defaultFeature = spec.newFeature(collectionId);
    if (feature.isPresent()) {
      defaultFeature.params.putAll(feature.get().params);
      defaultFeature.enabled = feature.get().enabled;
    }
    return defaultFeature;
  }

  @GET
  @Path("{collection}/features")
  @Timed
  public List<Feature> listFeatures(@PathParam("collection") String collectionId)
    throws RESTError
  {
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      List<Feature> features = new ArrayList<Feature>();
      // Lists one entry per default spec. A stored feature with no matching default spec is not
      // returned.
      for (FeatureSpec spec : this.featureStore.listDefaultFeatures()) {
        Feature feature = resolveFeature(collectionId, collection.get().getFeature(spec.name), spec);
        features.add(feature);
      }

      return features;
    }
    throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
  }

  @GET
  @Path("{collection}/features/{feature}")
  @Timed
  public Feature getFeature(@PathParam("collection") String collectionId, @PathParam("feature") String featureId)
    throws RESTError
  {
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      FeatureSpec spec = this.featureStore.getDefaultFeature(featureId);
      Feature feature = resolveFeature(collectionId, collection.get().getFeature(spec.name), spec);
      // The ETag is the collection's version, because a feature is stored inside the collection
      // record.
      EntityTag t = new EntityTag(Integer.toString(collection.version()), true);
      setEtagHeader(t);
      return feature;
    }
    throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
  }

  @PUT
  @Path("{collection}/features/{feature}")
  @Timed
  public void overwriteFeature(@PathParam("collection") String collectionId, @PathParam("feature") String featureId, @QueryParam("callback") @DefaultValue("true") Boolean doCallback, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, Map<String, Object> params)
    throws RESTError
  {
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      FeatureSpec spec = this.featureStore.getDefaultFeature(featureId);

      // Replaces the feature rather than merging with the stored one. Keys left out of the body
      // fall back to the spec defaults, not to earlier stored values.
      Feature feature = spec.newFeature(collectionId);
      // Removing "enabled" from the body keeps it out of params. A missing flag means disabled, so
      // a body of {"x":1} stores x=1 with the feature off.
      Boolean enabled = (Boolean)params.remove("enabled");
      if (enabled == null) {
        enabled = Boolean.valueOf(false);
      }
      feature.params.putAll(params);
      feature.enabled = enabled.booleanValue();

      collection.get().setFeature(featureId, feature);

      // The record is written before the callback runs. If the callback then fails, the write
      // stays in place and the caller still gets a 500.
      this.collectionStore.putItem(collectionId, collection.get(), ifMatch.toInt());

      // The callback runs only when the callback query flag is true (the default) and the spec
      // defines a callback.
      if ((doCallback.booleanValue() == true) && (spec.callback != null)) {
        try {
          this.collectionManager.runCallbackForFeature(spec.callback, feature);
        } catch (RESTError e) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run feature callback", e);
        }

      }

    }
    else
    {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }
  }

  @DELETE
  @Path("{collection}/features/{feature}")
  @Timed
  public void resetFeature(@PathParam("collection") String collectionId, @PathParam("feature") String featureId, @QueryParam("callback") @DefaultValue("true") Boolean doCallback, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
    throws RESTError
  {
    // Removing the stored override makes later reads fall back to the spec defaults through
    // resolveFeature.
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionStore.getItem(collectionId);
    if (collection.isPresent()) {
      collection.get().features.remove(featureId);
      this.collectionStore.putItem(collectionId, collection.get(), ifMatch.toInt());
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }
  }

  @Path("{collection}/stats")
  @GET
  public CollectionMetrics getCollectionMetrics(@PathParam("collection") String collectionId)
    throws RESTError
  {
    try
    {
      ItemReadStore.ItemAndVersion<Collection> collection = this.collectionStore.getItem(collectionId);
      if (collection.isPresent() == false) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
      }

      // The Solr-side name is used for every Solr call, while the client itself is chosen by
      // collection id.
      String solrCollectionName = collection.get().solrParams.name;

      SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);

      long count = this.collectionMetrics.getNumberOfDocuments(solrClient, solrCollectionName);

      CollectionMetricHelper.RequestsAndTime rt = this.collectionMetrics.getAggregatedSearchStats(collection.get());
      // The ratio of aggregated total time to request count, passed on as the qps argument of
      // CollectionMetrics.
      double qps = rt.totalTime / rt.requests;

      // For SolrCloud, a CoreAdminAPI is built against each active replica's base URL for its own
      // core; null shard or replica maps are skipped. Any other client is cast to
      // StandaloneSolrClient and queried for the single core named after the Solr collection.
      List<CoreApiEndpointAndCoreName> instances = new ArrayList<CoreApiEndpointAndCoreName>();
      if ((solrClient instanceof SolrCloudClient)) {
        ZookeeperAPI.CollectionInfo collectionInfo = ((SolrCloudClient)solrClient).getCollectionInfo(solrCollectionName);

        if (collectionInfo.shards != null) {
          for (ZookeeperAPI.ShardInfo shardInfo : collectionInfo.shards.values()) {
            if (shardInfo.replicas != null) {
              for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
                if ("active".equals(replicaInfo.state)) {
                  CoreAdminAPI api = new CoreAdminAPI(this.clientComponent.getJerseyClient(), this.clientComponent.getMetricRegistry(), replicaInfo.baseUrl);
                  
                  instances.add(new CoreApiEndpointAndCoreName(api, replicaInfo.core));
                }
              }
            }
          }
        }
      } else {
        CoreAdminAPI api = ((StandaloneSolrClient)solrClient).getCoreAdminAPI();
        instances.add(new CoreApiEndpointAndCoreName(api, solrCollectionName));
      }

      // Size is summed over every queried core, so a shard with two active 1 MB replicas adds 2
      // MB. The date keeps the latest lastModified seen; if it stays 0, the date is reported as
      // null.
      long size = 0L;
      long lastModifiedDate = 0L;
      for (CoreApiEndpointAndCoreName instance : instances) {
        try {
          CoreAdminAPI.SolrCoreStatus status = instance.endpoint.getCoreStatus(instance.core);
          if ((status != null) && (status.index != null)) {
            size += status.index.sizeInBytes;
            if (status.index.lastModified != null)
              lastModifiedDate = Math.max(lastModifiedDate, status.index.lastModified.getTime());
          }
        }
        catch (Exception e) {
          // A failure on one core is logged and skipped, so size and date may cover only some
          // cores.
          LOG.warn("Could not get " + instance.core + " " + "SolrCore status", e);
        }

      }

      return new CollectionMetrics(collectionId, count, rt.requests, qps, size, lastModifiedDate != 0L ? new Date(lastModifiedDate) : null);
    }
    catch (SolrAPIException e)
    {
      // Each failure type is logged, then turned into a 500 with the cause attached.
      LOG.error("Error communicating with Solr: ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr", e);
    }
    catch (IOException e)
    {
      LOG.error("Error while looking up collection information for collection " + collectionId + ": ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error looking up collection information", e);
    }
    catch (Exception e)
    {
      LOG.error("Error while looking up collection information for collection " + collectionId + ": ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error looking up collection information", e);
    }
  }

  @Produces("application/json")
  @GET
  @Path("{collection}/status")
  public ZookeeperAPI.CollectionInfo getCollectionStatus(@PathParam("collection") String collectionId)
    throws RESTError, Exception
  {
    ItemReadStore.ItemAndVersion<Collection> collection = this.collectionStore.getItem(collectionId);
    if (collection.isPresent() == false) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }

    String solrCollectionName = collection.get().solrParams.name;

    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);

    // Cluster status exists only for SolrCloud; a standalone collection gets a 406.
    if ((solrClient instanceof SolrCloudClient)) {
      ZookeeperAPI.CollectionInfo collectionInfo = ((SolrCloudClient)solrClient).getCollectionInfo(solrCollectionName);
      
      return collectionInfo;
    }
    throw new RESTError(Response.Status.NOT_ACCEPTABLE, Errors.General, "Collection status not available for collection " + collectionId + ".");
  }

  // Pairs a core-admin endpoint with the core to query on it. For SolrCloud the core is the
  // replica's core name; for standalone it is the Solr collection name.
  private static class CoreApiEndpointAndCoreName
  {
    public final CoreAdminAPI endpoint;
    public final String core;

    public CoreApiEndpointAndCoreName(CoreAdminAPI endpoint, String core)
    {
      this.endpoint = endpoint;
      this.core = core;
    }
  }
}
