/*
 * Builds a starter index pipeline on request: a field-mapping stage followed by a Solr index stage
 * whose default settings come from the schema validator. The mapping stage is one shared static
 * config. The Solr stage config is created fresh on each call, and a failure there is turned into
 * a REST error.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Arrays;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Index Pipeline resource for creating default templates
 */
@ServiceName("index-pipeline-templates") @Path("/pipeline-templates/index") public class
IndexPipelineTemplateResource extends AbstractResource implements IndexPipelineTemplateClientResource {
  /**
   * Built once in the constructor from the injected mapper and used only to create default stage
   * configs.
   */
  private final SchemaValidator schemaValidator;

  /**
   * Two MOVE rules sending fields whose names end in lat/latitude or lon/longitude to a name with
   * the captured prefix plus "_lat_lon", so separate coordinate fields end up in one target field.
   */
  public static final FieldMappingConfig DEFAULT_INDEX_FIELD_MAPPING_STAGE =
      new FieldMappingConfig("mapping-default", Arrays.asList(
          new FieldMappingRule("/(.*?)lat(itude)?$/", "$1_lat_lon", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("/(.*?)lon(gitude)?$/", "$1_lat_lon", FieldMappingRule.Operation.MOVE)), null);

  @Inject
  public IndexPipelineTemplateResource(ServiceInstanceFactory serviceFactory, ObjectMapper mapper) throws Exception {
    super(serviceFactory);
    schemaValidator = new SchemaValidator(mapper);
  }

  @GET @Path("default") @Produces("application/json") public Pipeline getDefaultTemplate(
      @QueryParam("id") String id) throws RESTError {
    // A missing or empty id query parameter gets a random UUID, so two calls without an id return
    // pipelines with different ids.
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
    }
    // Stage order matters: field mapping runs before the Solr index stage, so fields are renamed
    // before they are indexed.
    return new Pipeline(id, Arrays.<StageConfig>asList(DEFAULT_INDEX_FIELD_MAPPING_STAGE,
        unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)));
  }

  /**
   * Any exception from default config creation becomes a 500 error naming the requested class, so
   * callers only need to handle RESTError.
   */
  protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) throws RESTError {
    try {
      return schemaValidator.newDefaultStageConfig(clazz);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          "Could not instantiate " + clazz.getName(), e);
    }
  }
}
