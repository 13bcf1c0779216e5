/*
 * Exposes one Solr config file per collection over REST, in two forms: as a typed object T in
 * JSON, and as raw bytes via multipart upload or octet-stream download. Subclasses name the file
 * in getConfig and convert between bytes and T in parse and serialize. Each endpoint fetches the
 * /solr-config client from the ClientComponent and reads or writes that file through it. put and
 * importResource share one path and are told apart only by the media type they consume; get and
 * exportResource differ only by the type they produce.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.AbstractSolrResourceClientResource;
import com.ixsadex.apollo.client.resources.SolrConfigClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.MultiPartFormUtils;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSolrResourceResource<T>
  extends AbstractResource
  implements AbstractSolrResourceClientResource
{
  private static final Logger LOG = LoggerFactory.getLogger(AbstractSolrResourceResource.class);

  private final ClientComponent clientComponent;

  public AbstractSolrResourceResource(ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory)
    throws Exception
  {
    super(serviceInstanceFactory);
    this.clientComponent = clientComponent;
  }

  /**
   * The client is looked up again on every call. If no client is registered, this throws a 500
   * RESTError instead of returning null.
   */
  protected SolrConfigClientResource getSolrConfigClientResource() throws RESTError {
    Optional<SolrConfigClientResource> maybeClient = clientComponent.getResourceClient(SolrConfigClientResource.class);
    if (maybeClient.isPresent() == false) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not get " + "/solr-config client resource");
    }
    return maybeClient.get();
  }

  @Consumes("application/json")
  @PUT
  @Path("{collection}")
  public void put(@PathParam("collection") String collectionId, T obj)
    throws RESTError
  {
    // Any exception from serialize is wrapped as a 500 with the cause kept, so subclasses may
    // throw freely.
    byte[] data;
    try {
      data = serialize(obj);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not serialize " + "data structure for Solr config file " + getConfig(), e);
    }

    // Uses the same putFile call and flags as importResource, so a JSON write and a raw upload
    // store the file the same way.
    getSolrConfigClientResource().putFile(collectionId, getConfig(), true, false, IfMatchHeader.DEFAULT, data);
  }

  @Consumes({"multipart/form-data"})
  @PUT
  @Path("{collection}")
  public void importResource(@PathParam("collection") String collectionId, FormDataMultiPart form)
    throws RESTError
  {
    LOG.info("Uploading " + getConfig() + " Solr config for collection " + collectionId);

    InputStream is = MultiPartFormUtils.getInputStream(form);
    // Only an IOException is rewrapped here; a RESTError from putFile passes through unchanged.
    try {
      // The whole upload is buffered in memory before it is sent on.
      byte[] data = IOUtils.toByteArray(is);
      
      getSolrConfigClientResource().putFile(collectionId, getConfig(), true, false, IfMatchHeader.DEFAULT, data);
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not read input stream " + "from multipart form data", e);
    } finally {
      // Runs on success and on failure alike, and swallows any close error so it cannot hide the
      // real outcome.
      IOUtils.closeQuietly(is);
    }
  }

  @Produces("application/json")
  @GET
  @Path("{collection}")
  public T get(@PathParam("collection") String collectionId)
    throws RESTError
  {
    // A failure to fetch surfaces as the client's own RESTError; only parse failures are wrapped
    // below.
    byte[] data = getSolrConfigClientResource().getConfigNodeAsBytes(collectionId, getConfig());
    try {
      return parse(data);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not parse Solr " + "config file " + getConfig(), e);
    }
  }

  @Produces({"application/octet-stream"})
  @GET
  @Path("{collection}")
  public byte[] exportResource(@PathParam("collection") String collectionId)
    throws RESTError
  {
    // Returns the stored bytes without calling parse, so a file that parse cannot read can still
    // be downloaded.
    return getSolrConfigClientResource().getConfigNodeAsBytes(collectionId, getConfig());
  }

  /**
   * The file key every endpoint passes to the client; it also appears in log and error messages.
   */
  protected abstract String getConfig();

  /**
   * Any exception thrown here is reported to the caller as a 500.
   */
  protected abstract T parse(byte[] data) throws Exception;

  protected abstract byte[] serialize(T obj) throws Exception;

}
