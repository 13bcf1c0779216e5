package com.ixsadex.apollo.service.stateful;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.jersey.server.ExtendedUriInfo;

/**
 * A resource whose {@link com.ixsadex.apollo.rest.Stateful} methods act on jobs held by one node:
 * it hands out the current request so the call can be sent on to that node.
 */
public interface StatefulResource {

  /**
   * Path and matched resource of the current call, used to rebuild it for the node that holds the
   * job.
   */
  ExtendedUriInfo getUriInfo();

  ServletContext getServletContext();

  ContainerRequestContext getRequest();

  /**
   * Where the answer from the holding node is written.
   */
  HttpServletResponse getResponse();
}
