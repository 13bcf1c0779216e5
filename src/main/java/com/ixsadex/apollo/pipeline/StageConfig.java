package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonTypeIdResolver;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.JavaType;

/**
 * Base of every stage config. In JSON the "type" property names the config class: a class's type is
 * its @JsonTypeName; the types are registered by StageLoadingModule from the config classes of the
 * stages it finds (and "ref" for StageRef). For example
 * {"type": "solr-index", "id": "my-solr", "skip": false, "label": "Index", "condition": "...", ...}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonTypeIdResolver(StageConfig.TypeResolver.class)
public abstract class StageConfig {

  /**
   * Static and concurrent because types can be registered while configs are being read.
   */
  private static final Map<String, Class<? extends StageConfig>> TYPES = new ConcurrentHashMap<>();

  static {
    // Registered here, so "ref" resolves before StageLoadingModule has registered anything.
    registerType(StageRef.class);
  }

  /**
   * Set through each subclass constructor. JSON writes it through getIdOrNull.
   */
  protected final Optional<String> id;

  @Annotations.SchemaProperty(title = "Skip This Stage", defaultValue = "false", hints = "advanced")
  @JsonProperty("skip")
  protected boolean skip;

  @Annotations.SchemaProperty(title = "Label", description = "A name for this stage shown instead of its type", hints = "advanced")
  @JsonProperty("label")
  protected String label;

  /**
   * A script that must return true for the stage to run on a message.
   */
  @Annotations.SchemaProperty(title = "Condition", description = "Script run on each message; the stage runs only if it returns true", hints = "advanced")
  @JsonProperty("condition")
  public String condition;

  protected StageConfig(String id) {
    this.id = Optional.fromNullable(id);
  }

  @JsonIgnore
  public Optional<String> getId() {
    return id;
  }

  /**
   * Private, so Java callers use the Optional, while JSON gets "id" as a string or null.
   */
  @JsonProperty("id")
  private String getIdOrNull() {
    return id.orNull();
  }

  public boolean getSkip() {
    return skip;
  }

  /**
   * Ignored because the type resolver already writes "type". Writing it here too would give the
   * property twice.
   */
  @JsonIgnore
  public String getType() {
    return getType(getClass());
  }

  /**
   * Properties a config keeps beside its own members; none here.
   */
  @JsonIgnore
  public Map<String, Object> getAdditionalProperties() {
    return Collections.emptyMap();
  }

  /**
   * The type name of a config class: its @JsonTypeName, else the type of its schema, else null.
   */
  public static String getType(Class<? extends StageConfig> clazz) {
    // @JsonTypeName wins when both annotations are present and differ.
    JsonTypeName typeName = clazz.getAnnotation(JsonTypeName.class);
    if (typeName != null) {
      return typeName.value();
    }
    Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
    return schema != null ? schema.type() : null;
  }

  public static String getType(StageConfig stageConfig) {
    return stageConfig.getType();
  }

  /**
   * Makes the type of the class readable as the "type" of any StageConfig JSON; a class without a
   * type is left out.
   */
  public static void registerType(Class<? extends StageConfig> clazz) {
    String type = getType(clazz);
    if (type != null) {
      // A later class with the same type replaces the earlier one.
      TYPES.put(type, clazz);
    }
  }

  /**
   * A copy of the config with the given id, made through JSON.
   */
  public static StageConfig newId(ObjectMapper mapper, StageConfig stageConfig, String id) throws IOException {
    // The copy has only what the config writes to JSON. Its "type" must be registered, because it
    // is read back as a plain StageConfig.
    ObjectNode node = mapper.valueToTree(stageConfig);
    node.put("id", id);
    return mapper.readValue(node, StageConfig.class);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[type=" + getType() + ", id=" + id.orNull() + "]";
  }

  /**
   * Resolves "type" through the registered types; a class read directly (e.g. readValue(json,
   * CsvParsingConfig.class)) also knows its own type.
   */
  public static class TypeResolver implements TypeIdResolver {
    private JavaType baseType;

    @Override
    public void init(JavaType baseType) {
      this.baseType = baseType;
    }

    @Override
    public String idFromValue(Object value) {
      // A class with no type name gives a null id.
      return getType(((StageConfig) value).getClass());
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> suggestedType) {
      // asSubclass throws ClassCastException when suggestedType is not a StageConfig.
      return getType(suggestedType.asSubclass(StageConfig.class));
    }

    @Override
    public JavaType typeFromId(String type) {
      Class<?> base = baseType.getRawClass();
      Class<?> clazz = TYPES.get(type);
      // Fallback for reading into a concrete class: a type that is not registered still resolves
      // when it is that class's own type.
      if (clazz == null && StageConfig.class.isAssignableFrom(base) && type.equals(getType(base.asSubclass(StageConfig.class)))) {
        clazz = base;
      }
      // An unknown type, or a class outside baseType (e.g. "ref" where a narrower config is
      // expected), gives null.
      if (clazz == null || !base.isAssignableFrom(clazz)) {
        return null;
      }
      // Specializes baseType, so any generic parameters of the requested type are kept.
      return TypeFactory.defaultInstance().constructSpecializedType(baseType, clazz);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
      return JsonTypeInfo.Id.CUSTOM;
    }
  }
}
