package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * Registration client: the installation's registration data, one JSON object of properties.
 */
@Path("/registration")
@ServiceName("registration")
public interface RegistrationClientResource {

  /**
   * An empty object when nothing is registered yet.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  RegistrationData get() throws RESTError;

  /**
   * Replaces the stored registration data.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  void update(RegistrationData data) throws RESTError;

  /**
   * Registration properties by name, written as the properties of a flat JSON object.
   */
  class RegistrationData {
    /**
     * A LinkedHashMap keeps properties in insertion order, so the JSON written back lists them in
     * the order they were read.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Jackson writes each entry as a top-level property, not under a "properties" key. The live
     * map is returned.
     */
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
      return properties;
    }

    /**
     * Jackson calls this for every JSON property. A repeated name keeps the last value.
     */
    @JsonAnySetter
    public void setProperty(String name, Object value) {
      properties.put(name, value);
    }
  }
}
