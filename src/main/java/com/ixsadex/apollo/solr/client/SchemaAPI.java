/*
 * Reads and changes a collection's schema through Solr's Schema API on one node. Every read goes
 * through read, which GETs /{collection}/schema/{section} with showDefaults=true and converts the
 * section's JSON array into model objects; the AsMap variants index those lists by name in the
 * answer's order. Every change goes through update, which POSTs one command per request, so
 * several changes are several requests and a failure stops only the command that failed. All
 * requests share one "requests" timer.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.Utils;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Solr's Schema API for one collection (or core): reads fields, dynamic fields, copy fields and
 * field types, and sends schema changes. Changes need a mutable managed schema.
 */
public class SchemaAPI {
  private final Client client;
  private final Timer timer;
  private final String baseUrl;

  public SchemaAPI(Client client, MetricRegistry metrics, String baseUrl) {
    this.client = client;
    this.timer = metrics.timer(MetricRegistry.name(SchemaAPI.class, "requests"));
    this.baseUrl = baseUrl;
  }

  /**
   * Fields with every property, including those inherited from their type (showDefaults).
   */
  public List<SolrField> getFields(String collection) throws SolrAPIException, IOException {
    // The TypeReference keeps the list's element type, which erasure would lose, so Jackson builds
    // SolrField objects and not maps.
    return read(collection, "fields", new TypeReference<List<SolrField>>() {});
  }

  public Map<String, SolrField> getFieldsAsMap(String collection) throws SolrAPIException, IOException {
    Map<String, SolrField> res = new LinkedHashMap<>();
    for (SolrField field : getFields(collection)) {
      // A repeated name would replace the earlier entry while keeping its first position in the
      // LinkedHashMap.
      res.put(field.name, field);
    }
    return res;
  }

  public List<SolrDynamicField> getDynamicFields(String collection) throws SolrAPIException, IOException {
    return read(collection, "dynamicFields", new TypeReference<List<SolrDynamicField>>() {});
  }

  public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws SolrAPIException, IOException {
    Map<String, SolrDynamicField> res = new LinkedHashMap<>();
    for (SolrDynamicField field : getDynamicFields(collection)) {
      res.put(field.name, field);
    }
    return res;
  }

  public List<SolrFieldType> getFieldTypes(String collection) throws SolrAPIException, IOException {
    return read(collection, "fieldTypes", new TypeReference<List<SolrFieldType>>() {});
  }

  public Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws SolrAPIException, IOException {
    Map<String, SolrFieldType> res = new LinkedHashMap<>();
    for (SolrFieldType type : getFieldTypes(collection)) {
      res.put(type.name, type);
    }
    return res;
  }

  public List<SolrCopyField> getCopyFields(String collection) throws SolrAPIException, IOException {
    return read(collection, "copyFields", new TypeReference<List<SolrCopyField>>() {});
  }

  public void addField(String collection, SolrField field) throws SolrAPIException, IOException {
    update(collection, "add-field", field);
  }

  public void updateField(String collection, SolrField field) throws SolrAPIException, IOException {
    update(collection, "replace-field", field);
  }

  public void deleteField(String collection, String name) throws SolrAPIException, IOException {
    // Delete commands name only the field, so a one-entry map {"name": name} is sent instead of a
    // model.
    update(collection, "delete-field", Collections.singletonMap("name", name));
  }

  public void addDynamicField(String collection, SolrDynamicField field) throws SolrAPIException, IOException {
    update(collection, "add-dynamic-field", field);
  }

  public void updateDynamicField(String collection, SolrDynamicField field) throws SolrAPIException, IOException {
    update(collection, "replace-dynamic-field", field);
  }

  public void deleteDynamicField(String collection, String name) throws SolrAPIException, IOException {
    update(collection, "delete-dynamic-field", Collections.singletonMap("name", name));
  }

  public void addCopyField(String collection, SolrCopyField copyField) throws SolrAPIException, IOException {
    update(collection, "add-copy-field", copyField);
  }

  public void deleteCopyField(String collection, SolrCopyField copyField) throws SolrAPIException, IOException {
    // Unlike the other deletes, this one sends the whole copy-field model rather than a name.
    update(collection, "delete-copy-field", copyField);
  }

  /**
   * GETs /schema/{lowercased key} and reads the list under key, e.g. "dynamicFields" from
   * /schema/dynamicfields.
   */
  private <T> T read(String collection, String key, TypeReference<T> type) throws SolrAPIException, IOException {
    // Lowercasing maps the JSON key to the path, e.g. "fieldTypes" to /schema/fieldtypes and
    // "copyFields" to /schema/copyfields.
    String url = Utils.url(baseUrl, collection + "/schema/" + key.toLowerCase(), "wt", "json", "showDefaults", "true");
    JsonNode res = Utils.MAPPER.readTree(Utils.get(client, timer, url));
    // Only the section named by key is converted; the rest of the answer, such as the response
    // header, is dropped.
    return Utils.MAPPER.convertValue(res.get(key), type);
  }

  /**
   * Sends one command, e.g. {"add-field": {...}}. Solr 8 reports a rejected command with status
   * 400; older versions answered 200 with an "errors" list, which is also an error here.
   */
  private void update(String collection, String command, Object value) throws SolrAPIException, IOException {
    String url = Utils.url(baseUrl, collection + "/schema", "wt", "json");
    // The body is a single-entry object, e.g. {"delete-field": {"name": "price"}}, so each request
    // carries exactly one command.
    String body = Utils.MAPPER.writeValueAsString(Collections.singletonMap(command, value));
    // Utils.post already throws SolrAPIException on a non-2xx status before this check is reached.
    JsonNode res = Utils.MAPPER.readTree(Utils.post(client, timer, url, body));
    // An "error" object is treated like an "errors" list, so any answer carrying either fails even
    // with status 2xx.
    if (res.has("errors") || res.has("error")) {
      throw new SolrAPIException("Solr schema command " + command + " failed on " + collection + ": " + res);
    }
  }
}
