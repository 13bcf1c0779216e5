/*
 * Stores one RegistrationData object as JSON in a single ZooKeeper node and reads it back, through
 * the Curator client that CuratorComponent supplies. update serializes with Jackson, then
 * overwrites the node's data if the node exists or creates it otherwise. get parses the node when
 * present and returns an empty RegistrationData when it is absent. Serialization, parsing and
 * ZooKeeper failures become 500 RESTErrors with distinct error codes.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.RegistrationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * This resource stores and reads the registration data kept in ZooKeeper.
 */
@Singleton
@Path("/registration")
@ServiceName(value="registration")
public class RegistrationResource extends CuratorRegisteredResource implements RegistrationClientResource {

  /**
   * The one node that both update and get use. Every write replaces the whole stored object.
   */
  private String REGISTRATION_ZK_PATH = "/registration";

  private final CuratorComponent curatorComponent;
  private final ObjectMapper mapper;

  @Inject
  public RegistrationResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore, ConfigurationComponent config, CuratorComponent curatorComponent, ObjectMapper mapper, ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.curatorComponent = curatorComponent;
    this.mapper = mapper;
  }

  /**
   * Called with the Curator component when it is ready, but it performs no work.
   */
  @WhenReady
  public void init(CuratorComponent curatorComponent) {
  }


  public void update(RegistrationData data) throws RESTError {
    // Write the JSON object to ZooKeeper
    byte[] bytes;

    try {
      // Serializing first means a Jackson failure leaves the stored node untouched.
      bytes = mapper.writeValueAsBytes(data);
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.JsonGenerate, e);
    }

    try {
      // This is check-then-act: if another writer creates the node between checkExists and create,
      // create throws and the caller gets a ZKPersistence 500.
      if (curatorComponent.get().checkExists().forPath(REGISTRATION_ZK_PATH) != null) {
        curatorComponent.get().setData().forPath(REGISTRATION_ZK_PATH, bytes);
      } else {
        curatorComponent.get().create().forPath(REGISTRATION_ZK_PATH,  bytes);
      }
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZKPersistence, "Could not update registration info", e);
    }
  }

  @Override
  public RegistrationData get() throws RESTError {
    try {
      // A missing node is not an error here; control falls through to the empty result.
      if (curatorComponent.get().checkExists().forPath(REGISTRATION_ZK_PATH) != null) {
        byte[] bytes = curatorComponent.get().getData().forPath(REGISTRATION_ZK_PATH);
        try {
          return mapper.readValue(bytes, RegistrationData.class);
        } catch (IOException e) {
          throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.JsonParse, e);
        }
      }
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZKPersistence, "Could not read registration info", e);
    }

    // Reached only when the node does not exist, so callers get an empty object rather than null.
    return new RegistrationData();
  }
}
