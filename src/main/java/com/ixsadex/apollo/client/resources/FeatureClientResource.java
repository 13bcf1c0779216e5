/*
 * Declares two read-only JSON calls under /features: one returns the full list of FeatureSpec, and
 * the other returns one spec by the id given in the path. Each maps to a GET.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * The default feature specs collections can enable.
 */
@ServiceName("features")
@Path("/features")
public interface FeatureClientResource {

  @GET
  @Produces({"application/json"})
  List<FeatureSpec> listFeatures() throws RESTError;

  @GET
  @Produces({"application/json"})
  @Path("{feature}")
  FeatureSpec getFeature(@PathParam("feature") String featureId) throws RESTError;
}
