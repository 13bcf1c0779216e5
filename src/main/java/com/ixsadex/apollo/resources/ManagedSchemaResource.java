/*
 * Handles a POST callback reporting that a collection's dynamic schema feature was switched on or
 * off, and applies the switch to that collection's Solr setup. The handler looks the collection up
 * by id in the injected collection component and gets its Solr client from the search cluster
 * component. The client must be a SolrCloud client. The handler then toggles the schema API
 * through the client's conf manager and reloads the collection. An unknown collection is only
 * logged.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.ManagedSchemaClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "dynamicSchema")
@Path("/dynamicSchema")
public class ManagedSchemaResource extends AbstractResource implements ManagedSchemaClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(ManagedSchemaResource.class);

    private final SearchClusterComponent searchClusterComponent;
    /**
     * Used only to look up a collection by feature.collectionId; an absent result means the
     * callback does nothing.
     */
    private final CollectionComponent cache;

    @Inject
    public ManagedSchemaResource(CollectionComponent cache, SearchClusterComponent searchClusterComponent,
                                 ServiceInstanceFactory serviceInstanceFactory) throws Exception {
        super(serviceInstanceFactory);
        this.searchClusterComponent = searchClusterComponent;
        this.cache = cache;
    }

    @Override
    @POST
    @Path("_changed")
    @Consumes("application/json")
    @Timed
    public void changeCallback(Feature feature) throws RESTError {
        LOG.info("DynamicSchemaApi feature was changed: " + feature.enabled);
        final Optional<Collection> collection;
        try {
            // Any lookup failure is wrapped in a 500 RESTError naming the id, so the caller sees a
            // server error rather than an unknown collection.
            collection = cache.getCollection(feature.collectionId);
        } catch (Exception e) {
            throw new RESTError(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    Errors.General,
                    "Unable to read collection " + feature.collectionId,
                    e);
        }

        if (collection.isPresent()) {
            SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(feature.collectionId);
            // Only a SolrCloudClient exposes the conf manager needed here, so any other client, or
            // null, is rejected with 400 before anything is changed.
            if (!(solrClient instanceof SolrCloudClient)) {
                String error = "This feature is not supported with collections deployed " +
                        "in non SolrCloud clustering mode";
                throw new RESTError(
                        Response.Status.BAD_REQUEST,
                        CollectionErrors.UnsupportedOperationInNonCloudMode,
                        error);
            }
            SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;

            try {
                if (feature.enabled) {
                    // Solr is addressed by the collection's solrParams.name, while lookups use
                    // feature.collectionId.
                    solrCloudClient.getZkConfManager().enableSchemaApi(collection.get().solrParams.name);

                    // reload collection then, so that solr picks up changes
                    solrCloudClient.reloadCollection(collection.get().solrParams.name);
                } else {
                    // disable the schema API, reload so solr picks up the change, then remove the old schema file
                    String oldSchemaFile = solrCloudClient.getZkConfManager().disableSchemaApi(collection.get().solrParams.name);
                    // removeManagedSchema needs the file name that disableSchemaApi returned, so
                    // these three calls must keep this order.
                    solrCloudClient.reloadCollection(collection.get().solrParams.name);
                    solrCloudClient.getZkConfManager().removeManagedSchema(collection.get().solrParams.name, oldSchemaFile);
                }
            } catch (Exception e) {
                // One catch covers every step and nothing is rolled back, so steps that ran before
                // a failure stay applied; the message only tells which direction failed.
                String error = "Unable to " + (feature.enabled ? "enable" : "disable") + " dynamic schema API feature";
                LOG.error(error, e);
                throw new RESTError(
                        Response.Status.INTERNAL_SERVER_ERROR,
                        Errors.General,
                        error,
                        e);
            }
        } else {
            // Unknown collections are not an error: the callback returns normally without touching
            // Solr.
            LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
        }
    }
}
