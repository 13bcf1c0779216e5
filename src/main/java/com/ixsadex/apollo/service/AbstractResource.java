package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.rest.ServiceStatus;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the resources an {@link AbstractService} registers; each answers its status at
 * {@code GET status}.
 */
public abstract class AbstractResource {

  protected final ServiceInstanceFactory serviceFactory;

  protected AbstractResource(ServiceInstanceFactory serviceFactory) {
    this.serviceFactory = serviceFactory;
  }

  /**
   * Always reports started here; subclasses override this to report their readiness in the status.
   */
  protected boolean hasStarted() {
    return true;
  }

  /**
   * Further properties of the status, e.g. {"leader": true}.
   */
  protected Map<String, Object> addAdditionalProperties() {
    // No extra properties by default.
    return Collections.emptyMap();
  }

  @GET
  @Path("status")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceStatus.ServiceStatusSet getStatus() {
    // The status name comes from @ServiceName when present, otherwise from the simple class name.
    ServiceName name = getClass().getAnnotation(ServiceName.class);
    return new ServiceStatus.ServiceStatusSet(Collections.singleton(
        new ServiceStatus(name != null ? name.value() : getClass().getSimpleName(), hasStarted(), addAdditionalProperties())));
  }
}
