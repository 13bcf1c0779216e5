/*
 * JAX-RS client interface with a single GET under BASE_PATH that returns node data below a given
 * path as a ZNodeDump, with the service registered under NAME.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ZNodeDump;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName(ZKImportExportClientResource.NAME)
@Path(ZKImportExportClientResource.BASE_PATH)
public interface ZKImportExportClientResource {

  public static final String NAME = "zk-import-export";
  public static final String BASE_PATH = "/zk/export";

  /**
   * Absent query parameters default to recursive true, values base64 and ephemeral false;
   * excludePaths and includePaths are repeated query parameters collected into lists, with no
   * default.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  ZNodeDump getNodeInfo(@QueryParam("path") final String path,
                        @QueryParam("recursive") @DefaultValue("true") final Boolean recursive,
                        @QueryParam("excludePaths") final List<String> excludePaths,
                        @QueryParam("includePaths") final List<String> includePaths,
                        @QueryParam("values") @DefaultValue("base64") final String values,
                        @QueryParam("ephemeral") @DefaultValue("false") final Boolean ephemeral)
    throws Exception;
}
