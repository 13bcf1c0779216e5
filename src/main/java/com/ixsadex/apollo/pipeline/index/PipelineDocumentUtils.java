/*
 * Converts documents between PipelineDocument, Solr documents and plain maps, and flattens nested
 * values so Solr receives only scalar fields. The "id" key is handled apart from other fields in
 * every conversion. Conversion to Solr always goes through flatten first. flattenValue and
 * shouldFlattenValue recurse together so that collections, arrays and maps become fields with
 * dotted names.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;

public class PipelineDocumentUtils {

  /**
   * A null input gives null. Only the first value of "id" is used, and a document without "id"
   * gets a random UUID. Other multi-valued fields are added one value at a time.
   */
  public static PipelineDocument fromSolrDocument(SolrDocument sd) {
    if (sd == null) {
      return null;
    }
    PipelineDocument d = new PipelineDocument();
    boolean idSet = false;

    for (Map.Entry<String, Object> e : sd.entrySet()) {
      Collection<Object> values;
      Object o = e.getValue();
      if (o instanceof Collection) {
        values = (Collection<Object>)o;
      } else {
        values = Collections.singletonList(o);
      }

      if (e.getKey().equals("id")) {
        d.setId(String.valueOf(values.iterator().next()));
        idSet = true;
      } else {
        for (Object v : values) {
          d.addField(e.getKey(), v);
        }
      }
    }

    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }
    return d;
  }

  /**
   * A field holding several values becomes a list, and a single value is stored as a scalar: tags
   * [a, b] maps to a list, title [x] maps to "x". The document id, if set, overwrites any field
   * named "id".
   */
  public static Map<String, Object> toMap(PipelineDocument doc) {
    HashMap<String, Object> res = new HashMap<String, Object>();
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();
      if (values.size() > 1) {
        List<Object> lst = new ArrayList<Object>(values.size());
        for (PipelineField f : values) {
          lst.add(f.getValue());
        }
        res.put(e.getKey(), lst);
      } else {
        res.put(e.getKey(), values.get(0).getValue());
      }
    }
    if (doc.getId() != null) {
      res.put("id", doc.getId());
    }

    return res;
  }
  public static PipelineDocument fromMap(Map<CharSequence, Object> map) {
    PipelineDocument doc = new PipelineDocument();
    // A null or empty map yields a document with no id; no UUID is generated here.
    if (map == null || map.isEmpty()) {
      return doc;
    }
    for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
      if (e.getKey().toString().equals("id")) {
        if (e.getValue() instanceof Collection)
          doc.setId(String.valueOf(((Collection)e.getValue()).iterator().next()));
        else
          doc.setId(String.valueOf(e.getValue()));
      } else {
        if (e.getValue() instanceof Collection) {
          for (Object o : (Collection)e.getValue()) {
            doc.addField(e.getKey().toString(), o);
          }
        } else {
          doc.addField(e.getKey().toString(), e.getValue());
        }
      }
    }
    return doc;
  }

  /**
   * The first pass only checks whether any field holds a nested value. If none does, the same
   * instance is returned unchanged. Otherwise a new document is built with the same id, commands
   * and metadata, and null field values are dropped.
   */
  public static PipelineDocument flatten(PipelineDocument doc) {
    boolean shouldFlatten = false;

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null && shouldFlattenValue(field.getValue())) {
          shouldFlatten = true;
          break;
        }
      }
    }

    if (!shouldFlatten) {
      return doc;
    }

    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null) {
          if (shouldFlattenValue(field.getValue()))
            flattenValue(res, field.getName(), field.getValue());
          else
            res.addField(field.getName(), field.getValue());
        }
      }
    }

    return res;
  }

  /**
   * The id comes from the "id" value's toString. Iterable values become repeated fields under the
   * same name.
   */
  public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc)
  {
    PipelineDocument doc;
    if (solrDoc.containsKey("id"))
      doc = PipelineDocument.newDocument(solrDoc.get("id").toString());
    else
      doc = PipelineDocument.newDocument();
    for (String fieldName : solrDoc.getFieldNames()) {
      if (!fieldName.equals("id")) {
        Object value = solrDoc.get(fieldName);

        if (value instanceof Iterable) {
          for (Object obj : (Iterable<?>) value) {
            doc.addField(fieldName, obj);
          }
        }
        else {
          doc.addField(fieldName, value);
        }
      }
    }
    return doc;
  }

  public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    // Flattening first ensures Solr receives no nested collections, maps or arrays.
    doc = flatten(doc);
    for (Map.Entry<String, List<PipelineField>> mapEntry : doc.getFields().entrySet()) {
      for (PipelineField field : mapEntry.getValue()) {
        if (field.getValue() == null) continue;
        solrDoc.addField(field.getName(), field.getValue());
      }
    }
    // setField runs after the loop, so it replaces any "id" values added from the fields.
    solrDoc.setField("id", doc.getId());
    return solrDoc;
  }

  /**
   * A document counts as commands-only when it has no fields and at least one command.
   */
  public static boolean isCommandsDocument(final PipelineDocument pipelineDocument) { return pipelineDocument.getFields().isEmpty() && !pipelineDocument.getCommands().isEmpty();}

  // Nested values are added under dotted names (name.index or name.key); byte arrays become Base64 strings.
  private static void flattenValue(PipelineDocument doc, String name, Object value) {
    if (value == null) {
      return;
    }
    boolean shouldRecurse = false;

    // Dotted indexes are added only when some element is itself nested. A flat list [a, b] under
    // "tags" stays as repeated "tags" values. For [[a, b], c], both a and b go to "tags.0" and c
    // goes to "tags.1".
    if (value instanceof Collection) {
      Collection<?> col = (Collection<?>)value;
      for (Object o : col) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }

      if (shouldRecurse) {
        // The iterator advances together with the index, so positions follow the collection's
        // iteration order.
        Iterator<?> it = col.iterator();
        for (int i = 0; i < col.size(); ++i) {
          Object v = it.next();
          if (shouldFlattenValue(v)) {
            flattenValue(doc, name + "." + i, v);
          } else {
            doc.addField(name + "." + i, v);
          }
        }
      } else {
        for (Object o : col) {
          doc.addField(name, o);
        }
      }

    } else if (value instanceof Object[]) {
      Object[] arr = (Object[])value;
      for (Object o : arr) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }
      if (shouldRecurse) {
        for (int i = 0; i < arr.length; ++i) {
          if (shouldFlattenValue(arr[i])) {
            flattenValue(doc, name + "." + i, arr[i]);
          } else {
            doc.addField(name + "." + i, arr[i]);
          }
        }
      } else {
        for (Object o : arr) {
          doc.addField(name, o);
        }
      }

    } else if (value instanceof byte[]) {
      byte[] bytes = (byte[])value;
      doc.addField(name, Base64.byteArrayToBase64(bytes, 0, bytes.length));

    } else if (value instanceof Map) {
      // Keys are turned into strings, so {"a": {"b": 1}} under "p" becomes the field "p.a.b" with
      // the value 1.
      for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
        String key = String.valueOf(e.getKey());
        Object v = e.getValue();
        if (shouldFlattenValue(v)) {
          flattenValue(doc, name + "." + key, v);
        } else {
          doc.addField(name + "." + key, v);
        }
      }
    } else {
      // Scalars reach this branch, and so do primitive arrays other than byte[]; these are added
      // unchanged.
      doc.addField(name, value);
    }
  }


  /**
   * Nested means a Collection, a Map or any array. Because byte[] counts as an array, byte arrays
   * are routed to flattenValue for Base64 encoding.
   */
  private static boolean shouldFlattenValue(Object value) {
    if (value == null) {
      return false;
    }
    return value instanceof Collection ||
        value instanceof Map || value.getClass().isArray();
  }
}
