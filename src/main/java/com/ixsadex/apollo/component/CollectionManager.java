package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.PipelineConstants;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZkConfManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, changes and deletes collections: the item in {@link CollectionStore} and the Solr
 * collection behind it. A Solr collection is created in SolrCloud with a configset of its own name,
 * which is uploaded to Solr's ZooKeeper, when it is not there, from the program's own configset
 * {@link #CONFIG_SET} on the classpath ({@link #CONFIG_SET_RESOURCE}): the schema, stopwords and
 * synonyms of one collection are changed without touching the others. The cores of a standalone
 * Solr are made outside the program.
 */
@Singleton
public class CollectionManager {
  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  public static final String CONFIG_SET = "default";
  public static final String CONFIG_SET_RESOURCE = "solr/configsets/default/conf";

  private final CollectionStore store;
  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent config;
  private final CallFactory callFactory;
  private final ObjectMapper mapper;
  private final IndexPipelineStore indexPipelineStore;

  @Inject
  public CollectionManager(CollectionStore store, SearchClusterComponent searchClusterComponent,
                           ConfigurationComponent config, CallFactory callFactory, ObjectMapper mapper,
                           IndexPipelineStore indexPipelineStore) {
    this.store = store;
    this.searchClusterComponent = searchClusterComponent;
    this.config = config;
    this.callFactory = callFactory;
    this.mapper = mapper;
    this.indexPipelineStore = indexPipelineStore;
  }

  public List<Collection> getCollections() {
    return store.getItems();
  }

  public ItemReadStore.ItemAndVersion<Collection> getCollection(String id) {
    return store.getItem(id);
  }

  /**
   * Creates the collection; one of that id must not exist yet.
   */
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection) throws RESTError {
    return createCollection(collection, true);
  }

  /**
   * Creates the collection's item, filling in what it leaves out (the default search cluster, a
   * Solr collection named as the collection, the commitWithin setting), then its Solr collection if
   * that does not exist. If the item exists already, it is an error with failIfExists, else the
   * stored collection is kept and its Solr collection made if missing.
   */
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection, boolean failIfExists)
      throws RESTError {
    // The id is both the item's key and the default Solr name, so it is checked before any default
    // is filled in.
    if (collection == null || collection.id == null || collection.id.isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.InvalidCollection, "A collection needs an id");
    }
    if (collection.createdAt == null) {
      collection.createdAt = new Date();
    }
    if (collection.searchClusterId == null) {
      collection.searchClusterId = SearchClusterStore.DEFAULT;
    }
    if (collection.commitWithin == null) {
      collection.commitWithin = config.solrCommitWithin;
    }
    if (collection.solrParams == null) {
      // A given Solr name is kept, so the item and its Solr collection may be named differently.
      collection.solrParams = new Collection.SolrParams(collection.id);
    } else if (collection.solrParams.name == null) {
      collection.solrParams.name = collection.id;
    }
    // Checked after the defaults are filled in, so a collection that names no cluster needs the
    // default cluster to exist.
    if (!searchClusterComponent.getSearchClusterStore().hasItem(collection.searchClusterId)) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.InvalidCollection,
          "The search cluster '" + collection.searchClusterId + "' does not exist");
    }

    ItemReadStore.ItemAndVersion<Collection> created;
    try {
      // The item is written before Solr is touched. An item already stored under this id surfaces
      // as ItemVersionException, which is how an existing collection is detected.
      created = ItemReadStore.ItemAndVersion.of(collection, store.putItem(collection.id, new HashMap<String, Object>(), collection, -1, true));
    } catch (ItemStoreException.ItemVersionException e) {
      if (failIfExists) {
        throw new RESTError(Response.Status.CONFLICT, Errors.General, "The Collection with id '" + collection.id + "' already exists");
      }
      // Without failIfExists the stored collection wins over the one passed in, and the defaults
      // filled in above are dropped. If the item is gone by the time it is read, the original
      // exception is rethrown.
      created = store.getItem(collection.id);
      if (!created.isPresent()) {
        throw e;
      }
      // Only the Solr collection is made on this path; the per-collection index pipeline is not.
      createSolrCollection(created.get());
      return created;
    }

    try {
      createSolrCollection(collection);
    } catch (RESTError e) {
      // The item is removed again, so a failed Solr creation leaves no collection behind.
      store.deleteItem(collection.id);
      throw e;
    }
    // the collection's own index pipeline, "<id>-default", with the stages of the default one
    String pipelineId = PipelineConstants.getDefaultPipelineForCollection(collection.id);
    ItemReadStore.ItemAndVersion<Pipeline> defaults = indexPipelineStore.getItem(PipelineConstants.DEFAULT_INDEX_PIPELINE_ID);
    // An existing per-collection pipeline is kept. Nothing is created when the default index
    // pipeline is missing.
    if (defaults.isPresent() && !indexPipelineStore.getItem(pipelineId).isPresent()) {
      indexPipelineStore.putItem(pipelineId, new Pipeline(pipelineId, defaults.get().getStages()), 0);
    }
    return created;
  }

  /**
   * Replaces the stored collection if its version matches (-1 matches any). Features are set
   * through their own calls and kept; fields left out keep their stored values.
   */
  public ItemReadStore.ItemAndVersion<Collection> overwriteCollection(String id, int version, Collection collection)
      throws RESTError {
    Collection existing = getExisting(id);
    // The id from the argument wins over any id in the body.
    collection.id = id;
    // Features in the body are always ignored.
    collection.features = existing.features;
    if (collection.createdAt == null) {
      collection.createdAt = existing.createdAt;
    }
    if (collection.searchClusterId == null) {
      collection.searchClusterId = existing.searchClusterId;
    }
    if (collection.commitWithin == null) {
      collection.commitWithin = existing.commitWithin;
    }
    if (collection.solrParams == null) {
      collection.solrParams = existing.solrParams;
    }
    // Only the item is written; Solr is not touched even when solrParams or searchClusterId
    // change.
    int newVersion = store.putItem(id, new HashMap<String, Object>(), collection, version, false);
    return ItemReadStore.ItemAndVersion.of(collection, newVersion);
  }

  /**
   * Deletes the collection's item if its version matches (-1 matches any); with deleteFromSolr its
   * Solr collection too, else with purge its documents.
   */
  public void deleteCollection(String id, Boolean deleteFromSolr, Boolean purge, int version) throws RESTError {
    Collection collection = getExisting(id);
    // The item goes first, so a Solr failure below is reported after the item is already deleted.
    store.deleteItem(id, version);

    // Both flags are unboxed here, so neither may be null.
    if (!deleteFromSolr && !purge) {
      return;
    }
    String solrName = collection.solrParams.name;
    try {
      SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
      // A Solr collection that is already gone is not an error.
      if (!solrClient.collectionExists(solrName)) {
        return;
      }
      // On a standalone Solr, deleteFromSolr falls to the else branch: the documents are deleted
      // but the core stays, because such cores are made outside the program.
      if (deleteFromSolr && solrClient.isCloud()) {
        ((SolrCloudClient) solrClient).deleteCollection(solrName);
        // and its configset, with Solr's Configsets API
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("action", "DELETE");
        // The configset carries the collection's name, as createSolrCollection uploads it.
        params.set("name", solrName);
        QueryRequest deleteConfigSet = new QueryRequest(params);
        deleteConfigSet.setPath("/admin/configs");
        HttpSolrClient solr = new HttpSolrClient(solrClient.getBaseUri());
        try {
          deleteConfigSet.process(solr);
        } finally {
          solr.shutdown();
        }
        LOG.info("Deleted Solr collection {} and its configset", solrName);
      } else {
        HttpSolrClient solr = new HttpSolrClient(solrClient.getBaseUri() + "/" + solrName);
        try {
          solr.deleteByQuery("*:*");
          // The commit makes the deletion visible at once instead of after commitWithin.
          solr.commit();
        } finally {
          solr.shutdown();
        }
        LOG.info("Deleted the documents of Solr collection {}", solrName);
      }
    } catch (Exception e) {
      // Any failure, including a configset deletion that fails after the collection is gone,
      // becomes a 500.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI,
          "Could not delete Solr collection '" + solrName + "'", e);
    }
  }

  /**
   * Sends the feature, as JSON, with the feature's callback call.
   */
  public void runCallbackForFeature(CallParams callback, Feature feature) throws RESTError {
    Map<String, Object> result;
    try {
      // The caller's CallParams are changed in place: its entity is replaced and its Content-Type
      // header overwritten, so headers must not be null.
      callback.entity = mapper.writeValueAsString(feature);
      callback.headers.put(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
      Call call = callFactory.buildCall(callback);
      try {
        result = call.execute();
      } finally {
        call.close();
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          "Could not call " + callback.uri + " for feature " + feature.name, e);
    }
    Object status = result.get("status");
    // The status must be an Integer in 200..299: 204 / 100 is 2 and passes, 302 / 100 is 3 and
    // fails. A missing or non-Integer status also fails.
    if (!(status instanceof Integer) || (Integer) status / 100 != 2) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          "Callback " + callback.uri + " of feature " + feature.name + " answered " + status + ": " + result.get("error"));
    }
  }

  private Collection getExisting(String id) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> existing = store.getItem(id);
    if (!existing.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
          "The Collection with id '" + id + "' does not exist");
    }
    return existing.get();
  }

  private void createSolrCollection(Collection collection) throws RESTError {
    String solrName = collection.solrParams.name;
    try {
      SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
      // On a standalone Solr nothing is done. An existing cloud collection is kept as it is,
      // including its configset.
      if (!solrClient.isCloud() || solrClient.collectionExists(solrName)) {
        return;
      }
      SolrCloudClient cloud = (SolrCloudClient) solrClient;
      ZkConfManager zkConfManager = cloud.getZkConfManager();
      // An existing configset of that name is reused rather than overwritten, so edits made to it
      // survive recreating the collection.
      if (!zkConfManager.configSetExists(solrName)) {
        zkConfManager.uploadConfigSetFromClasspath(solrName, CONFIG_SET_RESOURCE);
      }
      // The last argument is the configset's name, which is the same as the collection's.
      cloud.createCollection(solrName, collection.solrParams.numShards, collection.solrParams.replicationFactor, solrName);
      LOG.info("Created Solr collection {} with a configset made from {}", solrName, CONFIG_SET);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI,
          "Could not create Solr collection '" + solrName + "'", e);
    }
  }
}
