package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Templates for new query pipelines. Nothing is stored: each call builds a fresh pipeline.
 */
@Path("/pipeline-templates/query")
@ServiceName("query-pipeline-templates")
public interface QueryPipelineTemplateClientResource {

  /**
   * search-fields, facet and solr-query stages with their defaults; without an id the template
   * gets a random one.
   */
  @GET
  @Path("search-defaults")
  @Produces(MediaType.APPLICATION_JSON)
  Pipeline getSearchDefaultsTemplate(@QueryParam("id") String id) throws RESTError;
}
