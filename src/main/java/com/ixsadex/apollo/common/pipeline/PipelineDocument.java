/*
 * Carries one record through processing stages as an id, named multi-valued fields, string
 * metadata and a list of commands, mapped to JSON through Jackson 1 annotations. Fields are kept
 * in a map from name to a list of PipelineField in add order. JSON writes them as one flat list
 * through getFlattenedFields, and the @JsonCreator constructor groups that list by name again. The
 * name "id" is routed to the id property, not the field map, by addField, setField, getFieldValues
 * and getFirstFieldValue. Metadata and commands are created lazily and left null until needed, so
 * their getters substitute empty collections.
 */
package com.ixsadex.apollo.common.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A document that is passed through pipelines.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument implements Aggregatable {

  /**
   * setContent stores raw bytes under this field name, and getContent reads only the first value
   * here, and only if it is a byte array.
   */
  public static final String F_RAW_CONTENT = "_raw_content_";
  /**
   * getFieldNames leaves out names starting with this prefix and getReservedFieldNames returns
   * them, while getAllFieldNames includes them.
   */
  public static final String F_RESERVED_PREFIX = "_lw_";

  /**
   * Names of the four JSON properties this class maps.
   */
  public static final HashSet<String> JSON_FIELD_SET =
      Sets.newHashSet("id", "fields", "metadata",  "commands");

  @JsonProperty("id")
  private String id;
  /**
   * Never null: clear and setFields empty or refill this map in place rather than replace it. It
   * is not annotated, so Jackson reaches it only through getFlattenedFields and the creator
   * constructor.
   */
  private Map<String, List<PipelineField>> fields = new HashMap<>();
  /**
   * Null until a non-empty map is set or addMetadata is called; every reader treats null as empty.
   */
  @JsonProperty("metadata")
  private Map<String, String> metadata;
  /**
   * Null until commands are added or a non-empty list is passed in; getCommands treats null as
   * empty.
   */
  @JsonProperty("commands")
  private List<Command> commands;

  public PipelineDocument() {
    super();
  }

  public PipelineDocument(String id) {
    super();
    this.id = id;
  }
  
  /**
   * Delegates with an empty map so the private constructor copies only id, metadata and commands,
   * then groups the flat list by name, keeping order within each name. Example: [a=1, b=2, a=3]
   * becomes {a:[1,3], b:[2]}.
   */
  @JsonCreator
  public PipelineDocument(@JsonProperty("id") String id,
                          @JsonProperty("fields") List<PipelineField> fields,
                          @JsonProperty("metadata") Map<String, String> metadata,
                          @JsonProperty("commands") List<Command> commands) {
    this(id, Collections.<String, List<PipelineField>> emptyMap(), metadata, commands);
    if (fields != null) {
      for (PipelineField field : fields) {
        List<PipelineField> list = this.fields.get(field.getName());
        if (list == null) {
          list = new ArrayList<>(2);
          this.fields.put(field.getName(), list);
        }
        list.add(field);
      }
    }
  }

  /**
   * Copies each field list and the metadata and commands containers so the new document shares
   * none of them with the caller, though the PipelineField and Command objects themselves are
   * shared. Empty metadata or commands stay null.
   */
  private PipelineDocument(String id, Map<String, List<PipelineField>> fields,
                           Map<String, String> metadata, List<Command> commands) {
    this.id = id;
    if (fields != null) {
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        this.fields.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
    }
    if (metadata != null && !metadata.isEmpty()) {
      this.metadata = new HashMap<>(metadata);
    }
    if (commands != null && !commands.isEmpty()) {
      this.commands = new ArrayList<>(commands);
    }
  }
  
  /**
   * Makes a shallow copy through the private constructor: the containers are new, but their
   * elements are the source's objects.
   */
  public PipelineDocument(PipelineDocument other) {
    this(other.id, other.fields, other.metadata, other.commands);
  }

  
  public String getId() {
    return id;
  }
  
  /**
   * Returns a read-only view, so later changes to this document show through it.
   */
  public Map<String,  String> getMetadata() {
    if (metadata == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(metadata);
  }

  public String getMetadata(String name) {
    if (metadata == null) {
      return null;
    }
    return metadata.get(name);
  }

  public boolean hasMetadata(String name) {
    if (metadata == null) {
      return false;
    }
    return metadata.containsKey(name);
  }

  /**
   * Unlike getMetadata(), this returns the live key set, so removing a name from it removes that
   * metadata entry.
   */
  @JsonIgnore
  public Set<String> getMetadataNames() {
    if (metadata == null) {
      return Collections.emptySet();
    }
    return metadata.keySet();
  }
  
  /**
   * A null or empty argument leaves the existing metadata in place rather than clearing it.
   */
  public void setMetadata(Map<String, String> metadata) {
    if (metadata != null && !metadata.isEmpty()) {
      this.metadata = new HashMap<>(metadata);
    }
  }
  
  /**
   * Replaces any value already stored under name and returns this for chaining.
   */
  public synchronized PipelineDocument addMetadata(String name, String value) {
    if (metadata == null) {
      metadata = new HashMap<>();
    }
    metadata.put(name, value);
    return this;
  }

  public PipelineDocument removeMetadata(String name) {
    if (metadata != null) {
      metadata.remove(name);
    }
    return this;
  }
  
  /**
   * Resets to the state of the no-argument constructor, emptying the field map in place.
   */
  @Override
  public Aggregatable clear() {
    id = null;
    fields.clear();
    metadata = null;
    commands = null;
    return this;
  }

  /**
   * The map is read-only, but the lists inside it are the live internal lists and can be changed.
   */
  public Map<String, List<PipelineField>> getFields() {
    return Collections.unmodifiableMap(fields);
  }

  /**
   * Get all field names including reserved ones.
   *
   * @return this document's field names, including reserved ones.
   */
  public Set<String> getAllFieldNames() {
    // The live key set, so removing a name from it drops all of that name's fields.
    return fields.keySet();
  }

  /**
   * Get all field names except reserved ones (those with the reserved prefix).
   * @return document field names, without reserved ones.
   */
  @Override
  public Set<String> getFieldNames() {
    return getFilteredFieldNames(F_RESERVED_PREFIX);
  }
  /**
   * Keeps a name only if it starts with none of the prefixes; null names are dropped.
   */
  private static final class ExcludePredicate implements Predicate<String>
  {
    private final String[] prefixes;
    ExcludePredicate(String[] prefixes) {this.prefixes = prefixes;}

    @Override
    public boolean apply(String input) {

      if (input == null)
        return false;
      for (String s : prefixes)
        if (input.startsWith(s))
          return false;
      return true;
    }
  }
  /**
   * A live view from Sets.filter, so reserved fields added later also appear in it.
   */
  public Set<String> getReservedFieldNames() {
    return Sets.filter(fields.keySet(), new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return input != null && input.startsWith(F_RESERVED_PREFIX);
      }
    });
  }

  /**
   * Also a live filtered view; with no prefixes it returns the unfiltered key set itself.
   */
  public Set<String> getFilteredFieldNames(String... excludePrefixes) {
    if (excludePrefixes == null || excludePrefixes.length == 0)
      return fields.keySet();
    ExcludePredicate exp = new ExcludePredicate(excludePrefixes);
    return Sets.filter(fields.keySet(), exp);
  }


  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  /**
   * A null argument is ignored. Otherwise all fields are replaced, and the given lists are stored
   * without copying, so later changes to them show in this document.
   */
  public void setFields(Map<String, List<PipelineField>> fields) {
    if (fields != null) {
      this.fields.clear();
      this.fields.putAll(fields);
    }
  }
  
  /**
   * "id" sets the document id through String.valueOf, so a null value becomes the string "null".
   * Example: addField("id", 42) sets id "42" and adds no field.
   */
  @Override
  public PipelineDocument addField(String name, Object value) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
    } else {
      addField(name, value, Collections.<Annotation>emptyList());
    }
    return this;
  }

  public PipelineDocument addField(String name, Object value, String... meta) {
    PipelineField fld = new PipelineField(name, value, meta);
    addField(fld);
    return this;
  }

  public PipelineDocument addField(String name, Object value, List<Annotation> annotations){
    PipelineField fld = new PipelineField(name, value, annotations);
    addField(fld);
    return this;
    }

  /**
   * Appends to the list for the field's name, creating that list, sized for two, on first use.
   */
  public PipelineDocument addField(PipelineField fld) {
    List<PipelineField> ff = fields.get(fld.getName());
    if (ff == null) {
      ff = new ArrayList<>(2);
      fields.put(fld.getName(), ff);
    }
    ff.add(fld);
    return this;
  }

  @Override
  public PipelineDocument removeFields(String name) {
    fields.remove(name);
    return this;
  }

  /**
   * Replaces all values of name with one value; "id" is handled as in addField.
   */
  @Override
  public PipelineDocument setField(String name, Object value) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
    } else {
      setField(name, value, Collections.<Annotation>emptyList());
      }
    return this;
  }

  /**
   * Clears the existing list in place rather than removing it, so addField reuses it and a list
   * obtained earlier from getFields(name) sees the new value.
   */
  public PipelineDocument setField(String name, Object value, String... meta) {
    List<PipelineField> ff = fields.get(name);
    if (ff != null) {
      ff.clear();
    }
    return addField(name, value, meta);
  }

  public PipelineDocument setField(String name, Object value, List<Annotation> annotations){
    List<PipelineField> ff = fields.get(name);
    if(ff != null){
      ff.clear();
      }
    return addField(name, value, annotations);
    }

  /**
   * Returns the live internal list when present, so callers can change it; otherwise returns an
   * immutable empty list.
   */
  public List<PipelineField> getFields(String name) {
    List<PipelineField> res = fields.get(name);
    if (res != null) {
      return res;
    }
    return Collections.emptyList();
  }
  
  /**
   * "id" yields a one-element list holding the id, even when it is null. Other names get a new
   * list of copied value references.
   */
  @Override
  public List<Object> getFieldValues(String name) {
    if ("id".equals(name)) {
      return Collections.<Object>singletonList(getId());
    }
    List<PipelineField> ff = fields.get(name);
    if (ff != null) {
      List<Object> res = new ArrayList<>(ff.size());
      for (PipelineField f : ff) {
        res.add(f.getValue());
      }
      return res;
    } else {
      return Collections.emptyList();
    }    
  }

  /**
   * Returns null both when the name is absent and when its list is empty.
   */
  public PipelineField getFirstField(String name) {
    List<PipelineField> ff = fields.get(name);
    if (ff != null && !ff.isEmpty()) {
      return ff.get(0);
    }
    return null;
  }

  /**
   * A null result cannot be told apart from a stored null value.
   */
  @Override
  public Object getFirstFieldValue(String name) {
    if ("id".equals(name)) {
      return getId();
    }
    PipelineField f = getFirstField(name);
    if (f != null) {
      return f.getValue();
    }
    return null;
  }

  public PipelineField getLastField(String name) {
    List<PipelineField> ff = fields.get(name);
    if (ff != null && !ff.isEmpty()) {
      return ff.get(ff.size() - 1);
    }
    return null;
  }
  
  /**
   * Written as the "fields" property: all values in one list, grouped by name in HashMap iteration
   * order, which the creator constructor groups again when reading.
   */
  @JsonProperty("fields")
  public List<PipelineField> getFlattenedFields() {
    List<PipelineField> list = new ArrayList<>(fields.size());
    for (List<PipelineField> val : fields.values()) {
      list.addAll(val);
    }
    return list;
  }
  
  public PipelineDocument setId(String id) {
    this.id = id;
    return this;
  }
  
  /**
   * Returns null when there is no content field, when its first value is null, or when that value
   * is not a byte array.
   */
  public byte[] getContent() {
    PipelineField pf = getFirstField(F_RAW_CONTENT);
    if (pf == null) {
      return null;
    }
    Object o = pf.getValue();
    if (o == null) {
      return null;
    }
    if (!(o instanceof byte[])) {
      return null;
    }
    return (byte[])o;
  }
  
  /**
   * Replaces any earlier content values with this one.
   */
  public void setContent(byte[] data) {
    setField(F_RAW_CONTENT, data);
  }

  public List<Command> getCommands() {
    if (commands == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(commands);
  }

  /**
   * Appends a copy of the given elements; a null or empty list changes nothing.
   */
  public void addCommands(List<Command> commands) {
    if (commands == null || commands.isEmpty())
      return;
    if (this.commands == null) {
      this.commands = new ArrayList<>(commands);
    } else {
      this.commands.addAll(commands);
    }
  }

  /**
   * Wraps the name and params in a new Command and appends it after existing commands.
   */
  public PipelineDocument addCommand(String cmd, Map<String, String> params) {
    Command c = new Command(cmd, params);
    addCommand(c);
    return this;
  }

  public synchronized PipelineDocument addCommand(Command c) {
    if (commands == null) {
      commands = new ArrayList<>(2);
    }
    commands.add(c);
    return this;
  }
  
  /**
   * The result carries only the id and a delete command, followed by a commit when requested.
   */
  public static PipelineDocument newDelete(String id, boolean commit) {
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand(Command.COMMAND_DELETE);
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  public static PipelineDocument newDocument() {
    return new PipelineDocument();
  }
  public static PipelineDocument newDocument(String id) {
    return new PipelineDocument(id);
  }
  /**
   * Builds a document with no id whose "delete_query" command holds the query under the "query"
   * parameter, optionally followed by a commit.
   */
  public static PipelineDocument newDeleteByQuery(String query, boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("delete_query", Collections.singletonMap("query", query));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }
  
  public static PipelineDocument newCommit() {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.COMMAND_COMMIT);
    return doc;
  }

  @Override
  public String toString() {
    return "PipelineDocument [id=" + id + ", fields=" + fields + ", metadata=" + metadata
        + ", commands=" + commands + "]";
  }

  /**
   * Compares id, the grouped field map (so value order within a name matters), metadata and
   * commands, with null equal only to null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    PipelineDocument that = (PipelineDocument) o;

    if (commands != null ? !commands.equals(that.commands) : that.commands != null)
      return false;
    if (fields != null ? !fields.equals(that.fields) : that.fields != null)
      return false;
    if (id != null ? !id.equals(that.id) : that.id != null)
      return false;
    if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null)
      return false;

    return true;
  }

  /**
   * Combines the same four members that equals compares, so equal documents hash alike.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (fields != null ? fields.hashCode() : 0);
    result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
    result = 31 * result + (commands != null ? commands.hashCode() : 0);
    return result;
  }
}
