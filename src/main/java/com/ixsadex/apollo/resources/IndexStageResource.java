/*
 * Serves two per-stage operations for index pipelines. One endpoint reads metrics for one stage
 * type out of the shared MetricRegistry. The other runs a posted list of documents through a
 * single stored stage config, outside any full pipeline. For the test run, the config is loaded
 * from the inherited store and resolved to a live stage through the Camel pipeline. Each document
 * is then sent to that stage with the collection id, and every emitted document is collected into
 * one list.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.AbstractStage;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentCollector;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Index Pipeline Stage REST service
 */
@ServiceName(value = "index-stages") @Path("/index-stages") public class IndexStageResource
    extends AbstractStageResource implements IndexStageClientResource {

  /**
   * Shared application registry; read-only here, used to filter metrics by name.
   */
  private final MetricRegistry registry;
  /**
   * Kept apart from the copy handed to the superclass because testStage needs the concrete
   * IndexCamelPipeline to look up and drive a stage.
   */
  private final IndexCamelPipeline camel;
  /**
   * Used only to check that the target collection exists before running a test.
   */
  private final CollectionComponent collectionComponent;

  @Inject
  public IndexStageResource(IndexCamelPipeline camel, IndexStageConfigStore store,
      ServiceInstanceFactory serviceFactory, MetricRegistry registry, ObjectMapper mapper,
      CollectionComponent collectionComponent) throws Exception {
    super(camel, store, mapper, serviceFactory);
    this.registry = registry;
    this.camel = camel;
    this.collectionComponent = collectionComponent;
  }

  @GET @Path("{type}/metrics") @Produces("application/json") public Map<String, Metric> getStageMetrics(
      @PathParam("type") String type) throws RESTError {
    // A TreeMap returns the filtered metrics sorted by name.
    Map<String, Metric> metrics = new TreeMap<>();

    // MetricRegistry.name joins with dots. For type "solr" the prefix is "stages.index.solr" and
    // the excluded prefix is "stages.index.solr.stage", so type-wide metrics are kept and
    // per-stage-instance metrics under ".stage" are left out.
    final String prefix = MetricRegistry.name("stages", "index", type);
    final String negativePrefix = MetricRegistry.name("stages", "index", type, "stage");
    for (Map.Entry<String, Metric> entry : registry.getMetrics().entrySet()) {
      if (entry.getKey().startsWith(prefix) && !entry.getKey().startsWith(negativePrefix)) {
        metrics.put(entry.getKey(), entry.getValue());
      }
    }
    return metrics;
  }

  @POST @Path("instances/{id}/{collection}/test")
  @Consumes({"application/vnd.ixsadex-document", "application/json", "application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document", "application/json"}) public List<PipelineDocument> testStage(
      @PathParam("id") String id, @PathParam("collection") String collectionId, List<PipelineDocument> docs)
      throws RESTError, IOException {
    // The id is a stored stage config id, not a stage type; the lookup returns a wrapper whose
    // presence must be checked before get().
    ItemReadStore.ItemAndVersion<StageConfig> stageConfig = store.getItem(id);

    if (!stageConfig.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage,
          "Stage '" + id + "' does not exist");
    }

    // The Optional is absent when the stage the pipeline returns for this config cannot be cast to
    // AbstractStage, which leads to the 404 at the end.
    Optional<AbstractStage> stage = TypeUtils.castable(((AbstractCamelPipeline) camel).getStage(stageConfig.get()));

    if (stage.isPresent()) {
      Optional<Collection> collection = collectionComponent.getCollection(collectionId);

      // The collection check sits outside the try block, so its 404 is thrown as is and not
      // rewrapped as a 500.
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Unknown collection " + collectionId);
      }
      try {
        // One collector gathers output for the whole request, so the result holds the documents
        // emitted for all inputs in order, possibly more or fewer than were sent.
        PipelineDocumentCollector collector = new PipelineDocumentCollector();
        // Documents are sent one at a time with a context map holding only the collection id; a
        // failure on any document stops the loop and discards what was collected.
        for (PipelineDocument doc : docs) {
          ((AbstractCamelPipeline) camel).sendToStage((Stage) stage.get(), stageConfig.get(), doc,
              IndexCamelPipeline.DEFAULT_CALLBACK, Collections.singletonMap("collection", collectionId), collector);
        }
        return collector.getDocuments();
      } catch (Exception e) {
        // Any exception from stage execution, including a RESTError, is reported as a 500 wrapping
        // the cause.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
      }

    } else {
      // The message embeds the config wrapper's string form, not only the id.
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage,
          "No stage found matching config '" + stageConfig + "'");
    }
  }
}
