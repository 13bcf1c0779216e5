/*
 * Performs an HTTP request through a Jersey client and turns the response into a map. It applies
 * the query parameters and headers from the call parameters, adds an internal-origin marker
 * header, and defaults the method to GET. The result map holds the status and headers and, where
 * present, the mime type and either the body as text or a parsed error.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ServiceCall implements Call {

  private final Client client;
  private final CallParams callParams;

  public ServiceCall(Client client, CallParams params) {
    this.client = client;
    this.callParams = params;
  }

  public Map<String,Object> execute() throws Exception {
    WebResource resource = this.client.resource(callParams.uri);
    if (callParams.queryParams != null) {
      for (String key : callParams.queryParams.keySet()) {
        resource = resource.queryParam(key, callParams.queryParams.get(key));
      }
    }

    WebResource.Builder builder = resource.getRequestBuilder();
    if (callParams.headers != null) {
      for (String key : callParams.headers.keySet()) {
        builder = builder.header(key, callParams.headers.get(key));
      }
    }
    // Marks the request as internal so that the audit dispatcher can skip logging it when the
    // audit component excludes internal calls.
    builder = builder.header("fusion-audit-origin", "internal");

    CallMethod m = callParams.method;
    if (m == null) {
      m = CallMethod.GET;
    }

    ClientResponse resp;
    if (callParams.entity != null) {
      resp = builder.method(m.toString(), ClientResponse.class, callParams.entity);
    } else {
      resp = builder.method(m.toString(), ClientResponse.class);
    }

    Map<String,Object> respMap = new HashMap<String,Object>();
    respMap.put("status", resp.getStatus());
    respMap.put("headers", resp.getHeaders());

    String mimeType = null;
    if (resp.getType() != null) {
      mimeType = resp.getType().toString();
    } else if (resp.getHeaders().containsKey(HttpHeaders.CONTENT_TYPE)) {
      mimeType = resp.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
    }

    if (mimeType != null) {
      respMap.put("mimeType", mimeType);
    }

    Response.StatusType respStatus = StatusHelper.fromStatusCode(resp.getStatus());
    // A 204 or bodiless response has no entity to read; for example, a 404 without a body still
    // gets a fixed error string, while a 204 gets neither an entity nor an error.
    if (resp.hasEntity() && respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {
      if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        respMap.put("entity", resp.getEntity(String.class));
      } else {
        // Bodies of non-2xx responses are read as RESTError rather than as text.
        respMap.put("error", resp.getEntity(RESTError.class));
      }
    } else {
      if (!respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL))
        respMap.put("error", "There was an error, but we didn't get a response entity");
    }
    // Closing after the entity is read releases the response; close() on this class does nothing.
    resp.close();
    return respMap;
  }

  public void close() {

  }
}
