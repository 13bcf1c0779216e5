/*
 * Keeps, for each collection, a map from pipeline alias to pipeline id, stored as one Profiles
 * document per collection in a versioned ItemStore. The list, get, add and remove endpoints first
 * look the collection up through the Collection service client, which must be available or the
 * request fails with 503. Reads use the id on the returned collection, while add and remove write
 * the document back under the collection id from the path. dereferencePipelineAlias instead checks
 * the collection through CollectionComponent and reports a missing alias as absent rather than as
 * an error.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.AbstractProfileClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractProfileResource extends AbstractResource implements AbstractProfileClientResource {

  private final CollectionComponent collectionComponent;
  private ItemStore<AbstractProfileResource.Profiles> profileStore;
  private final ClientComponent clientComponent;

  /**
   * Per-collection alias-to-pipeline-id map, built by Jackson through the annotated constructor;
   * the input is copied into a mutable HashMap, and a null input leaves it empty.
   */
  public static class Profiles {
    public final Map<String,String> pipelines = new HashMap<>();

    @JsonCreator
    public Profiles(@JsonProperty("pipelines") Map<String,String> pipelines) {
      if (pipelines != null) {
        this.pipelines.putAll(pipelines);
      }
    }
  }

  public AbstractProfileResource(ServiceInstanceFactory serviceFactory,
                                CollectionComponent collectionComponent,
                                ClientComponent clientComponent,
                                MetricRegistry metricRegistry,
                                ObjectMapper mapper,
                                String profileStorePath, CuratorComponent curatorComponent)  throws Exception{
    super(serviceFactory);

    this.collectionComponent = collectionComponent;
    this.clientComponent = clientComponent;
    // The store reads and writes Profiles as JSON under profileStorePath, and init runs before the
    // constructor returns, so every endpoint sees an initialised store.
    this.profileStore =
      new ItemStore<>(
        curatorComponent, metricRegistry,
        profileStorePath,
        ItemReaders.newJacksonReader(mapper, AbstractProfileResource.Profiles.class),
        ItemWriters.newJacksonWriter(mapper, AbstractProfileResource.Profiles.class)
      );
    profileStore.init(curatorComponent);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,String> listProfiles(@PathParam("collection") String collectionId) throws RESTError, IOException {
    Collection collection = getCollectionResource().getCollection(collectionId);

    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // The loaded document's own map is returned; when a collection has no document yet, the
      // result is an empty map rather than a 404.
      return profile.get().pipelines;
    } else {
      return Collections.emptyMap();
    }
  }

  @GET
  @Path("{alias}")
  @Produces(MediaType.APPLICATION_JSON)
  public String getProfile(
    @PathParam("collection") String collectionId,
    @PathParam("alias") String pipelineAlias) throws RESTError, IOException {

    Collection collection = getCollectionResource().getCollection(collectionId);
    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // A missing document and a missing alias both give the same 404 with
      // CollectionErrors.NotExists.
      String pipelineId = profile.get().pipelines.get(pipelineAlias);
      if (pipelineId == null) {
        throw new RESTError(
          Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "Unknown pipeline alias " + pipelineAlias
        );
      }
      return pipelineId;

    } else {
      throw new RESTError(
        Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "Unknown pipeline alias " + pipelineAlias
      );
    }
  }

  @PUT
  @Path("{alias}")
  @Consumes(MediaType.APPLICATION_JSON)
  public void addProfile(
    @PathParam("collection") String collectionId,
    @PathParam("alias") String pipelineAlias,
    String pipelineId) throws RESTError, IOException {

    // The raw request body is the pipeline id, so surrounding whitespace such as a trailing
    // newline is removed before it is stored.
    pipelineId = pipelineId.trim();

    Collection collection = getCollectionResource().getCollection(collectionId);

    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // Read, modify, write: the version read above is handed back to putItem along with the
      // changed document.
      profile.get().pipelines.put(pipelineAlias, pipelineId);
      profileStore.putItem(collectionId, profile.get(), profile.version());

    } else {
      // The first alias for a collection creates the document, passing version 0; the constructor
      // copies the singleton map, so later puts on it still work.
      Profiles newProfile = new Profiles(Collections.singletonMap(pipelineAlias, pipelineId));
      profileStore.putItem(collectionId, newProfile, 0);
    }
  }

  @DELETE
  @Path("{alias}")
  public void removeProfile(
    @PathParam("collection") String collectionId,
    @PathParam("alias") String pipelineAlias) throws RESTError, IOException {

    Collection collection = getCollectionResource().getCollection(collectionId);

    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // Removing an alias that is not present still rewrites the document unchanged; only a
      // missing document gives 404.
      profile.get().pipelines.remove(pipelineAlias);
      profileStore.putItem(collectionId, profile.get(), profile.version());
    } else {
      throw new RESTError(
        Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "Unknown pipeline alias " + pipelineAlias
      );
    }
  }

  /**
   * An absent client gives 503, so callers can tell a service that is not ready from an unknown
   * collection.
   */
  protected CollectionClientResource getCollectionResource() throws RESTError {
    if (!clientComponent.getResourceClient(CollectionClientResource.class).isPresent()) {
      throw new RESTError(
        Status.SERVICE_UNAVAILABLE,
        Errors.General,
        "The Collection service is not yet available"
      );
    }

    return clientComponent.getResourceClient(CollectionClientResource.class).get();
  }

  /**
   * A missing collection throws a 404 and a cache read failure throws a 500, while a missing
   * profile document or alias just returns absent.
   */
  protected Optional<String> dereferencePipelineAlias(String collectionId, String pipelineAlias) throws RESTError {
    Optional<Collection> collection;
    try {
      collection = collectionComponent.getCollection(collectionId);
    } catch (IOException e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown,
        "Could not read Collection " + collectionId + " from cache");
    }

    if (collection.isPresent()) {
      // Here the profile is looked up by the given collectionId directly, not by an id returned
      // from the collection.
      ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collectionId);
      if (profile.isPresent()) {
        String pipelineId = profile.get().pipelines.get(pipelineAlias);
        return Optional.fromNullable(pipelineId);

      } else {
        return Optional.absent();
      }

    } else {
      throw new RESTError(
        Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "Unknown collection " + collectionId
      );
    }
  }
}
