package com.ixsadex.apollo.resources;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Responds to requests to the application root.
 */
@Path("")
public class RootResource {
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String ok() {
    // The plain string "ok" answers requests to the application root.
    return "ok";
  }
}
