/*
 * A read-only REST resource that lists the default feature specs and fetches one by id. Both calls
 * go straight to FeatureStore. CollectionResource merges these same defaults with each
 * collection's stored feature settings.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.FeatureClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/features")
@ServiceName("features")
public class FeatureResource extends AbstractResource
  implements FeatureClientResource
{
  private final FeatureStore store;

  @Inject
  public FeatureResource(FeatureStore store, ServiceInstanceFactory serviceInstanceFactory)
    throws Exception
  {
    super(serviceInstanceFactory);
    this.store = store;
  }

  @GET
  @Produces({"application/json"})
  public List<FeatureSpec> listFeatures()
    throws RESTError
  {
    return this.store.listDefaultFeatures();
  }

  @GET
  @Produces({"application/json"})
  @Path("{feature}")
  public FeatureSpec getFeature(@PathParam("feature") String featureId)
    throws RESTError
  {
    // There is no check here, so an unknown id yields whatever getDefaultFeature returns or
    // throws.
    return this.store.getDefaultFeature(featureId);
  }
}
