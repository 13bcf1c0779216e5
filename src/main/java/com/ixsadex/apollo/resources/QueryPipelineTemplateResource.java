/*
 * Serves a ready-made default query pipeline definition. getSearchDefaultsTemplate builds a
 * Pipeline whose stage list holds, in order, a search-fields stage, a facet stage and a Solr query
 * stage. Each stage is a default config produced by a SchemaValidator built from the injected
 * ObjectMapper, and any failure surfaces as a 500 RESTError.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.config.FacetStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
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

@ServiceName("query-pipeline-templates")
@Path("/pipeline-templates/query")
public class QueryPipelineTemplateResource extends AbstractResource implements QueryPipelineTemplateClientResource {
  private final SchemaValidator schemaValidator;

  @Inject
  public QueryPipelineTemplateResource(ServiceInstanceFactory serviceFactory, ObjectMapper mapper) throws Exception {
    super(serviceFactory);
    // The validator is created once per resource instance and reused for every template request.
    schemaValidator = new SchemaValidator(mapper);
  }

  @GET
  @Path("search-defaults")
  @Produces("application/json")
  public Pipeline getSearchDefaultsTemplate(@QueryParam("id") String id) throws RESTError {
    // A null or empty id falls back to a random UUID, so each such call yields a template with a
    // fresh id.
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
    }

    // A RESTError raised by unsafeNewDefaultStageConfig is caught here as well and wrapped in a
    // second 500 with a generic message; the class-specific message survives only as the cause.
    try {
      return new Pipeline(id, Arrays.asList(unsafeNewDefaultStageConfig(SearchFieldsConfig.class),
                                            unsafeNewDefaultStageConfig(FacetStageConfig.class),
                                            unsafeNewDefaultStageConfig(SolrQueryStageConfig.class)));
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not instantiate StageConfig", e);
    }
  }

  /**
   * Any failure from the validator becomes a 500 RESTError whose message names the config class.
   */
  protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) throws RESTError {
    try {
      return schemaValidator.newDefaultStageConfig(clazz);
    } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not instantiate "+clazz.getName(), e);
    }
  }
}
