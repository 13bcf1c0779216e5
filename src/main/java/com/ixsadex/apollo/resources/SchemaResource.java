/*
 * Serves a collection's Solr schema over REST: it lists regular and dynamic fields, describes
 * their JSON schema, and adds, updates or deletes them. Reads ask Solr's schema API for field
 * definitions, then add copy-field links and per-field document counts read from the index through
 * the Luke API. Writes work only against SolrCloud. Each write first checks that the collection
 * exists, validates the field and confirms it exists or not. It then saves the schema file bytes
 * from ZooKeeper, applies the changes and reloads the collection. If any step fails, it writes the
 * saved bytes back and reloads again.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchemaClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.DynamicField;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.LukeAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZkConfManager;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("schema")
@Path("/collections/{collection}/schema")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SchemaResource extends AbstractResource implements SchemaClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(SchemaResource.class);

  // fields excluded from the allowed copyDests values
  private final static Set<String> IGNORED_COPY_DESTS = new HashSet<>(Arrays.asList(
      "_version_", "_root_", "id"));
  // fields that can't be deleted
  private final static Set<String> FORBID_REMOVING_FIELDS = new HashSet<>(Arrays.asList(
      "_version_", "_root_", "id", "text"));

  /**
   * Looks up stored collections; checkCollection uses it to map the REST id to the Solr-side
   * collection name used in every schema call.
   */
  private final CollectionManager collectionManager;
  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;
  /**
   * Built once from the injected mapper and reused to check request bodies against the schema that
   * getSchema builds for each request.
   */
  private final SchemaValidator schemaValidator;

  @Inject
  public SchemaResource(
      CollectionManager collectionManager,
      SearchClusterComponent searchClusterComponent,
      ClientComponent clientComponent,
      ServiceInstanceFactory serviceInstanceFactory,
      ObjectMapper mapper
  ) throws Exception {
    super(serviceInstanceFactory);
    this.collectionManager = collectionManager;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
    this.schemaValidator = new SchemaValidator(mapper);
  }

  /**
   * Chooses between regular and dynamic fields in every shared helper, deciding which Solr lists,
   * model class and schema rules apply.
   */
  private enum Type {
    FIELDS,
    DYNAMICFIELDS
  }

  @GET
  @Path("fields.schema")
  public ObjectType getSchema(@PathParam("collection") String collectionId) throws RESTError {
    return getSchema(collectionId, Type.FIELDS);
  }

  @GET
  @Path("dynamicfields.schema")
  public ObjectType getDynamicSchema(@PathParam("collection") String collectionId) throws RESTError {
    return getSchema(collectionId, Type.DYNAMICFIELDS);
  }

  /**
   * Builds a JSON schema from the model class and fills it with live values from Solr, so
   * validation follows the collection's current state. Example: fields {id, title, text} and
   * dynamic {*_s} give currentFields {title, text} and allFields {*_s, title, text}.
   */
  private ObjectType getSchema(@PathParam("collection") String collectionId, Type type) throws RESTError {
    Collection collection = checkCollection(collectionId);
    String solrCollectionName = collection.solrParams.name;

    SolrClient client = getSolrClient(collectionId);

    // get available types and fields names from Solr
    Set<String> fieldTypes;
    Set<String> currentFields;
    Set<String> allFields;
    try {
      fieldTypes = client.getSchemaAPI().getFieldTypesAsMap(solrCollectionName).keySet();
      // Copied into LinkedHashSet so the removeAll and addAll below never touch the maps returned
      // by Solr, and the allowed values keep Solr's order.
      currentFields = new LinkedHashSet<>(client.getSchemaAPI().getFieldsAsMap(solrCollectionName).keySet());
      allFields = new LinkedHashSet<>(client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).keySet());
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }
    // exclude ignored fields from the copyFields dest list
    currentFields.removeAll(IGNORED_COPY_DESTS);
    // Dynamic names come first and regular names follow; only dynamic-field schemas may use this
    // combined list as copy targets.
    allFields.addAll(currentFields);

    ObjectType schema;
    if (type == Type.DYNAMICFIELDS) {
      schema = SchemaGenerator.processObject(DynamicField.class);
    } else {
      schema = SchemaGenerator.processObject(Field.class);
    }

    // injecting schema properties
    StringType typeSchema = (StringType)schema.getProperties().get("type");
    // Allowed types are exactly the field type names defined in the collection, so a request
    // naming an undefined type fails validation.
    typeSchema.withAllowedValues(fieldTypes.toArray(new String[0]));

    ArrayType<String> copyDestsSchema = (ArrayType<String>)schema.getProperties().get("copyDests");
    StringType itemSchema = (StringType)copyDestsSchema.getItems();
    if (type == Type.DYNAMICFIELDS) {
      // For dynamic fields the copy targets may be regular fields or other dynamic patterns; the
      // inner toArray only provides the array to fill.
      itemSchema.withAllowedValues(allFields.toArray(currentFields.toArray(new String[0])));
    } else {
      // Regular fields may copy only into other regular fields, minus the reserved names in
      // IGNORED_COPY_DESTS.
      itemSchema.withAllowedValues(currentFields.toArray(currentFields.toArray(new String[0])));
    }

    if (type == Type.DYNAMICFIELDS) {
      // add pattern restriction for dynamic fields
      StringType nameSchema = (StringType)schema.getProperties().get("name");
      // The name must start or end with an asterisk, for example "*_s" or "attr_*"; "title" or
      // "a*b" fail.
      nameSchema.withPattern("^(\\*.*|.*\\*)$");
    }

    return schema;
  }

  @GET
  @Path("fields")
  public List<Field> getFields(@PathParam("collection") String collectionId) throws RESTError {
    return (List<Field>)getFields(collectionId, Type.FIELDS);
  }

  @GET
  @Path("dynamicfields")
  public List<DynamicField> getDynamicFields(@PathParam("collection") String collectionId) throws RESTError {
    return (List<DynamicField>)getFields(collectionId, Type.DYNAMICFIELDS);
  }

  /**
   * Returns a List<Field> whose elements are DynamicField instances in the dynamic case, which the
   * public callers' casts depend on.
   */
  private List<? extends Field> getFields(@PathParam("collection") String collectionId, Type type) throws RESTError {
    Collection collection = checkCollection(collectionId);

    SolrClient client = getSolrClient(collectionId);

    // get fields names from Solr
    List<? extends SolrField> solrFields;
    try {
      if (type == Type.DYNAMICFIELDS) {
        solrFields = client.getSchemaAPI().getDynamicFields(collection.solrParams.name);
      } else {
        solrFields = client.getSchemaAPI().getFields(collection.solrParams.name);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    List<Field> res = new ArrayList<>();
    for (SolrField solrField: solrFields) {
      Field field;
      if (type == Type.DYNAMICFIELDS) {
        // Each Solr definition becomes a model object, then two passes add copy-field links and
        // indexed document counts to the same objects.
        field = new DynamicField(solrField);
      } else {
        field = new Field(solrField);
      }
      res.add(field);
    }

    addCopyFieldsInfo(res, client, collection.solrParams.name);
    // Luke failures are only logged inside getIndexFields, so listing still works when counts are
    // unavailable.
    addLukeInfo(res, client, collection.solrParams.name);

    return res;
  }

  /**
   * ADD requires the field to be absent and UPDATE requires it to exist; the rest of the write
   * path is shared.
   */
  private enum OperationType {
    ADD,
    UPDATE
  }

  @POST
  @Path("fields")
  public void addField(@PathParam("collection") String collectionId, Field field) throws RESTError {
    LOG.debug("Adding " + field.toString());
    addField(collectionId, field, Type.FIELDS, OperationType.ADD);
  }

  @POST
  @Path("dynamicfields")
  public void addDynamicField(@PathParam("collection") String collectionId, DynamicField field) throws RESTError {
    addField(collectionId, field, Type.DYNAMICFIELDS, OperationType.ADD);
  }

  /**
   * Handles create and update for both field kinds. The order is: cloud check, validation,
   * existence check, backup, then the changes and a reload. Every check before the backup runs
   * before anything is changed.
   */
  private void addField(@PathParam("collection") String collectionId, Field field, Type type, OperationType opType) throws RESTError {
    Collection collection = checkCollection(collectionId);
    String solrCollectionName = collection.solrParams.name;

    SolrClient solrClient = getSolrClient(collectionId);
    // Rollback depends on ZooKeeper config access, which only the cloud client offers, so
    // standalone clusters are rejected with 400.
    if (!solrClient.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
          "Updating Solr schema fields in non SolrCloud clustering mode is not supported");
    }
    SolrCloudClient client = (SolrCloudClient)solrClient;

    // Calls getSchema again, so validation uses the field types and copy targets present in Solr
    // at request time.
    ValidationResult result = schemaValidator.validate(field, getSchema(collectionId, type));
    if (!result.isValid()) {
      throw new RESTValidationError(result.getErrors());
    }

    SolrField oldSolrField;
    try {
      if (type == Type.DYNAMICFIELDS) {
        // A null lookup means the name is not defined in that field list; the lookup is an exact
        // name match, so dynamic patterns must match character for character.
        oldSolrField = client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).get(field.name);
      } else {
        oldSolrField = client.getSchemaAPI().getFieldsAsMap(solrCollectionName).get(field.name);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }
    if (opType == OperationType.ADD) {
      if (oldSolrField != null) {
        // 409 when adding a name that already exists, 404 when updating a missing one.
        throw new RESTError(Response.Status.CONFLICT, CollectionErrors.FieldExists,
            "Solr field '" + field.name + "' already exists in collection " + solrCollectionName);
      }
    } else {
      if (oldSolrField == null) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.FieldNotExists,
            "Solr field '" + field.name + "' does not exist in collection " + solrCollectionName);
      }
    }

    // saving schema.xml in case we need to rollback
    ZkConfManager zkConfManager = client.getZkConfManager();
    String schemaFileName;
    byte[] schemaBackup;
    // The schema file name comes from the collection's config rather than being fixed. If this
    // read fails nothing has changed yet, so a plain 500 is enough.
    try {
      schemaFileName = zkConfManager.getSchemaFile(solrCollectionName);
      schemaBackup = zkConfManager.getCollectionConfig(solrCollectionName, schemaFileName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    try {
      if (opType == OperationType.UPDATE) {
        // delete the existing copy fields before adding the new ones
        Field oldField = new Field(oldSolrField);
        // The model built from Solr has no copy links until addCopyFieldsInfo fills them from the
        // collection's copyField rules. Removing those rules first means an update replaces the
        // old targets instead of merging them with the new ones.
        addCopyFieldsInfo(Collections.singletonList(oldField), client, solrCollectionName);
        for (String dest: oldField.copyDests) {
          client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(field.name, dest));
        }
      }

      if (type == Type.DYNAMICFIELDS) {
        if (opType == OperationType.ADD) {
          client.getSchemaAPI().addDynamicField(solrCollectionName, new SolrDynamicField(field.toSolrField()));
        } else {
          client.getSchemaAPI().updateDynamicField(solrCollectionName, new SolrDynamicField(field.toSolrField()));
        }
      } else {
        if (opType == OperationType.ADD) {
          // The field definition is written before its copy rules, since a copy rule points at
          // field names.
          client.getSchemaAPI().addField(solrCollectionName, field.toSolrField());
        } else {
          client.getSchemaAPI().updateField(solrCollectionName, field.toSolrField());
        }
      }
      // Copy targets come from the request body, and the validation above limits each one to the
      // allowed names.
      for (String dest: field.copyDests) {
        client.getSchemaAPI().addCopyField(solrCollectionName, new SolrCopyField(field.name, dest));
      }
      // The reload runs inside the try block, so a schema that the Schema API accepts but the
      // reload rejects still rolls back.
      client.reloadCollection(solrCollectionName);
    } catch (Exception e) {
      // Read before the rollback reload, so it describes the failed change and not the restored
      // schema.
      String exception = getCoreInitFailure(client, solrCollectionName);

      try {
        // Restores the exact bytes saved before the change, which undoes all of the requested
        // steps, whichever of them had already succeeded.
        zkConfManager.saveCollectionConfig(solrCollectionName, schemaFileName, schemaBackup);
        client.reloadCollection(solrCollectionName);
      } catch (Exception e1) {
        // If the restore itself fails, the collection may keep a partly applied schema; this
        // RuntimeException is thrown instead of the REST error.
        throw new RuntimeException("Could not rollback schema.xml changes", e1);
      }

      if (exception != null) {
        // A core init message is returned to the client as a validation error on the submitted
        // field; otherwise a generic 500 wraps the original exception.
        throw new RESTValidationError(new ValidationError(null, field, exception));
      } else {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not update Solr schema", e);
      }
    }
  }

  /**
   * Extracts the reason from a Solr schema parsing message. Example: "... Schema Parsing Failed:
   * bad type. Schema file is /x" yields "bad type". Without DOTALL, ".*" does not cross line
   * breaks, so multi-line messages do not match.
   */
  private static Pattern SCHEMA_PARSING_EXCEPTION_PATTERN =
      Pattern.compile(".*Schema Parsing Failed: (.*)\\. Schema file is .*");

  /**
   * Returns the extracted parse reason when the pattern matches, the raw failure text when it does
   * not, and null when Solr reports no failure.
   */
  private String getCoreInitFailure(SolrCloudClient client, String solrCollectionName) {
    // look up the core init failure caused by the failed schema update
    String exception = client.getCoresInitFailures(solrCollectionName);
    if (exception != null) {
      Matcher matcher = SCHEMA_PARSING_EXCEPTION_PATTERN.matcher(exception);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return exception;
  }

  @PUT
  @Path("fields/{fieldName}")
  public void updateField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                          Field field) throws RESTError {
    // The name in the URL overrides any name in the body, so an update always targets the field
    // named in the path.
    field.name = fieldName;
    addField(collectionId, field, Type.FIELDS, OperationType.UPDATE);
  }

  @PUT
  @Path("dynamicfields/{fieldName}")
  public void updateDynamicField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                          DynamicField field) throws RESTError {
    field.name = fieldName;
    addField(collectionId, field, Type.DYNAMICFIELDS, OperationType.UPDATE);
  }

  @DELETE
  @Path("fields/{field}")
  public void deleteField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName)
      throws RESTError {
    // Only the regular-field endpoint checks this set; dynamic-field deletes go straight to the
    // shared path.
    if (FORBID_REMOVING_FIELDS.contains(fieldName)) {
      throw new RESTError(Response.Status.FORBIDDEN, CollectionErrors.ForbidRemovingField,
          "Solr field '" + fieldName + "' can not be removed");
    }
    deleteField(collectionId, fieldName, Type.FIELDS);
  }

  @DELETE
  @Path("dynamicfields/{field}")
  public void deleteDynamicField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName)
      throws RESTError {
    deleteField(collectionId, fieldName, Type.DYNAMICFIELDS);
  }

  /**
   * Removes a field and every copyField rule that names it, with the same backup-and-restore
   * protection as addField.
   */
  private void deleteField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName, Type type) throws RESTError {
    Collection collection = checkCollection(collectionId);
    String solrCollectionName = collection.solrParams.name;

    SolrClient solrClient = getSolrClient(collectionId);
    if (!solrClient.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
          "Deleting Solr schema fields in non SolrCloud clustering mode is not supported");
    }
    SolrCloudClient client = (SolrCloudClient)solrClient;

    SolrField field;
    try {
      if (type == Type.DYNAMICFIELDS) {
        field = client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).get(fieldName);
      } else {
        field = client.getSchemaAPI().getFieldsAsMap(solrCollectionName).get(fieldName);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }
    if (field == null) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.FieldNotExists,
          "Solr field '" + fieldName + "' does not exist in collection " + solrCollectionName);
    }

    Field f;
    if (type == Type.DYNAMICFIELDS) {
      f = new DynamicField(field);
    } else {
      f = new Field(field);
    }
    // Reads copy-rule links for this one field so the loops below know which rules mention it as a
    // source or a target.
    addCopyFieldsInfo(Collections.singletonList(f), client, solrCollectionName);

    // saving schema.xml in case we need to rollback
    ZkConfManager zkConfManager = client.getZkConfManager();
    String schemaFileName;
    byte[] schemaBackup;
    try {
      schemaFileName = zkConfManager.getSchemaFile(solrCollectionName);
      schemaBackup = zkConfManager.getCollectionConfig(solrCollectionName, schemaFileName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    try {
      // remove the related <copyField/> entries before removing the field
      for (String dest: f.copyDests) {
        client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(fieldName, dest));
      }
      for (String source: f.copySources) {
        client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(source, fieldName));
      }

      if (type == Type.DYNAMICFIELDS) {
        client.getSchemaAPI().deleteDynamicField(solrCollectionName, fieldName);
      } else {
        client.getSchemaAPI().deleteField(solrCollectionName, fieldName);
      }
      client.reloadCollection(solrCollectionName);
    } catch (Exception e) {
      // Any failure, including a failed reload, writes the saved schema bytes back and reloads,
      // then reports 500 with the original cause.
      try {
        zkConfManager.saveCollectionConfig(solrCollectionName, schemaFileName, schemaBackup);
        client.reloadCollection(solrCollectionName);
      } catch (Exception e1) {
        throw new RuntimeException("Could not rollback schema.xml changes", e1);
      }
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not update Solr schema", e);
    }
  }

  /**
   * Resolves the client by the REST collection id; callers then use the Solr-side name for schema
   * calls.
   */
  private SolrClient getSolrClient(String collectionId) throws RESTError {
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);

    return solrClient;
  }

  private Collection checkCollection(String collectionId) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    // 404 when the store has no collection with this id; every endpoint calls this first.
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }
    return collection.get();
  }

  // add information about what fields current field is copying to and from
  private void addCopyFieldsInfo(List<? extends Field> fields, SolrClient client, String solrCollectionName) throws RESTError {
    List<SolrCopyField> copyFields;
    try {
      copyFields = client.getSchemaAPI().getCopyFields(solrCollectionName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }
    // Guava's index groups rules by a key in their original order; get on the result returns an
    // empty list for unknown keys.
    ImmutableListMultimap<String, SolrCopyField> bySource = Multimaps.index(copyFields, SolrCopyField.SOURCE_FUNCTION);
    ImmutableListMultimap<String, SolrCopyField> byDest = Multimaps.index(copyFields, SolrCopyField.DEST_FUNCTION);

    for (Field field: fields) {
      if (bySource.get(field.name) != null && !bySource.get(field.name).isEmpty()) {
        field.copyDests = new ArrayList<>(Lists.transform(bySource.get(field.name), SolrCopyField.DEST_FUNCTION));
      }
      if (byDest.get(field.name) != null && !byDest.get(field.name).isEmpty()) {
        field.copySources = new ArrayList<>(Lists.transform(byDest.get(field.name), SolrCopyField.SOURCE_FUNCTION));
      }
    }
  }

  // add information about how many times fields are used in collection
  private void addLukeInfo(List<? extends Field> fields, SolrClient client, String solrCollectionName) {
    // Regular fields get a document count by exact name. Each dynamic field gets one IndexField
    // per concrete indexed name whose dynamic base equals its pattern. Example: attr_color with
    // base "attr_*" and 8 docs is attached to the "attr_*" field.
    Map<String, IndexedFieldInfo> indexedFields = getIndexFields(client, solrCollectionName);

    ImmutableListMultimap<String, IndexedFieldInfo> byDynamicBase = Multimaps.index(indexedFields.values(), IndexedFieldInfo.DYNAMIC_BASE_FUNCTION);

    for (Field field: fields) {
      if (field instanceof DynamicField) {
        for (IndexedFieldInfo fi: byDynamicBase.get(field.name)) {
          ((DynamicField)field).indexFields.add(new DynamicField.IndexField(fi.name, fi.docs));
        }
      } else {
        // Fields that no queried core reports keep the numDocs value they were built with.
        if (indexedFields.get(field.name) != null) {
          field.numDocs = indexedFields.get(field.name).docs;
        }
      }
    }
  }

  /**
   * Returns field name to summed document count; any cluster-state or Luke failure is logged and
   * yields an empty or partial map, never an exception.
   */
  private Map<String, IndexedFieldInfo> getIndexFields(SolrClient client, String solrCollectionName) {
    Map<String, IndexedFieldInfo> res = new HashMap<>();

    if (client.isCloud()) {
      SolrCloudClient solrCloudClient = (SolrCloudClient)client;

      ZookeeperAPI.CollectionInfo collectionInfo;
      try {
        collectionInfo = solrCloudClient.getCollectionInfo(solrCollectionName);
      } catch (SolrAPIException | IOException e) {
        LOG.warn("Could not read Solr cluster state, skipping reading info about fields", e);
        return res;
      }

      Map<String, ZookeeperAPI.ShardInfo> shards = collectionInfo.shards;
      for (Map.Entry<String, ZookeeperAPI.ShardInfo> shardEntry: shards.entrySet()) {
        // For each shard, replicas are tried in map order until one active replica answers. The
        // break ends only this shard's replica loop, so every shard adds its counts once.
        for (Map.Entry<String, ZookeeperAPI.ReplicaInfo> replicaEntry: shardEntry.getValue().replicas.entrySet()) {
          // we only query LukeRequestHandler on an active replica
          if (!"active".equals(replicaEntry.getValue().state)) {
            continue;
          }
          ZookeeperAPI.ReplicaInfo replica = replicaEntry.getValue();
          String baseUrl = replicaEntry.getValue().baseUrl;
          String core = replica.core;
          LukeAPI lukeApi = new LukeAPI(clientComponent.getJerseyClient(), clientComponent.getMetricRegistry(), baseUrl);
          try {
            Map<String, LukeAPI.FieldInfo> indexFields = lukeApi.getIndexFields(core);
            processCoreLukeResponse(indexFields, res);
            break;
          } catch (Exception e) {
            // A failed replica is skipped and the next active replica of the same shard is tried;
            // if none answers, that shard adds nothing.
            LOG.warn("Could not get index fields using LukeRequestHandler from core '" + core + "', skipping", e);
          }
        }
      }
    } else {
      // A client that is not cloud is cast to the standalone client, whose single core is queried
      // by the collection name.
      LukeAPI lukeApi = ((StandaloneSolrClient)client).getLukeAPI();
      try {
        Map<String, LukeAPI.FieldInfo> indexFields = lukeApi.getIndexFields(solrCollectionName);
        processCoreLukeResponse(indexFields, res);
      } catch (Exception e) {
        LOG.warn("Could not get index fields using LukeRequestHandler from core '" + solrCollectionName + "', skipping", e);
      }
    }

    return res;
  }

  /**
   * Merges one core's Luke response into the running map by summing document counts per name.
   * Example: attr_color with 5 docs on shard1 and 3 on shard2 gives 8. The dynamic base is kept
   * from the first core that reports the name.
   */
  private static void processCoreLukeResponse(Map<String, LukeAPI.FieldInfo> indexFields, Map<String, IndexedFieldInfo> res) {
    for (Map.Entry<String, LukeAPI.FieldInfo> entry: indexFields.entrySet()) {
      String key = entry.getKey();
      int numDocs = entry.getValue().docs;
      if (res.containsKey(key)) {
        res.get(key).docs += numDocs;
      } else {
        res.put(key, new IndexedFieldInfo(key, entry.getValue().dynamicBase, numDocs));
      }
    }
  }

  /**
   * A mutable accumulator: docs grows as more shards report the same field name.
   */
  private static class IndexedFieldInfo {
    public String name;
    public String dynamicBase;
    public int docs;

    IndexedFieldInfo(String name, String dynamicBase, int docs) {
      this.name = name;
      this.dynamicBase = dynamicBase;
      this.docs = docs;
    }

    @Override
    public String toString() {
      return "IndexedFieldInfo [name=" + this.name +
        ", dynamicBase=" + this.dynamicBase +
        ", docs="+ this.docs + "]";
    }

    public static Function<IndexedFieldInfo, String> DYNAMIC_BASE_FUNCTION = new Function<IndexedFieldInfo, String>() {
      @Override
      public String apply(IndexedFieldInfo input) {
        // Guava's index rejects null keys, so fields without a dynamic base are grouped under the
        // empty string instead.
        return input.dynamicBase == null ? "" : input.dynamicBase;
      }
    };
  }
}
