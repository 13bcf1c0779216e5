/*
 * Declares per-collection schema calls under /collections/{collection}/schema, and every method
 * takes the collection id from that path. There are two parallel sets, one for fields and one for
 * dynamic fields. In each set, a GET of the .schema path returns an ObjectType, a GET of the plain
 * path lists the entries, POST adds one, PUT updates one by name and DELETE removes one by name.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.DynamicField;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The Solr schema fields and dynamic fields of a collection, and the JSON schemas that describe
 * them.
 */
@ServiceName("schema")
@Path("/collections/{collection}/schema")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SchemaClientResource {

  /**
   * The .schema suffix is part of the literal path segment, so fields.schema and fields are
   * distinct resources.
   */
  @GET
  @Path("fields.schema")
  ObjectType getSchema(@PathParam("collection") String collectionId) throws RESTError;

  @GET
  @Path("dynamicfields.schema")
  ObjectType getDynamicSchema(@PathParam("collection") String collectionId) throws RESTError;

  @GET
  @Path("fields")
  List<Field> getFields(@PathParam("collection") String collectionId) throws RESTError;

  @GET
  @Path("dynamicfields")
  List<DynamicField> getDynamicFields(@PathParam("collection") String collectionId) throws RESTError;

  @POST
  @Path("fields")
  void addField(@PathParam("collection") String collectionId, Field field) throws RESTError;

  @POST
  @Path("dynamicfields")
  void addDynamicField(@PathParam("collection") String collectionId, DynamicField field) throws RESTError;

  /**
   * The field name comes from the path, and the new definition comes from the JSON body.
   */
  @PUT
  @Path("fields/{fieldName}")
  void updateField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                   Field field) throws RESTError;

  @PUT
  @Path("dynamicfields/{fieldName}")
  void updateDynamicField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                          DynamicField field) throws RESTError;

  /**
   * The path parameter here is named field, not fieldName as in the PUT; both match the same
   * single path segment.
   */
  @DELETE
  @Path("fields/{field}")
  void deleteField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName)
      throws RESTError;

  @DELETE
  @Path("dynamicfields/{field}")
  void deleteDynamicField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName)
      throws RESTError;
}
