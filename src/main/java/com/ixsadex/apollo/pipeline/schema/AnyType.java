package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base of the JSON Schema model. The JSON form is made of the fields of each type (getters are Java
 * API only), null fields are left out, and the subtype is written as the schema keyword "type".
 *
 * @param <S> the concrete type, returned by the fluent with* methods
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // These names are the JSON Schema "type" values. A subtype missing from this list cannot be
    // read back from JSON.
    @JsonSubTypes.Type(value = ObjectType.class, name = "object"),
    @JsonSubTypes.Type(value = ArrayType.class, name = "array"),
    @JsonSubTypes.Type(value = StringType.class, name = "string"),
    @JsonSubTypes.Type(value = BooleanType.class, name = "boolean"),
    @JsonSubTypes.Type(value = IntegerType.class, name = "integer"),
    @JsonSubTypes.Type(value = NumberType.class, name = "number")})
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class AnyType<S extends AnyType<S>> {

  // Jackson writes fields, not getters, per the class annotations. Any field added here appears in
  // the JSON whenever it is non-null.
  private String title;
  private String description;
  private List<String> hints;

  public S withTitle(String title) {
    this.title = title;
    return self();
  }

  public S withDescription(String description) {
    this.description = description;
    return self();
  }

  /**
   * Adds UI hints such as "advanced", "hidden" or "readonly". Repeated calls add up; no hints
   * leave the list unset.
   */
  public S withHints(String... hints) {
    // A call with no hints leaves the list null, so NON_NULL omits "hints" instead of writing an
    // empty list.
    if (hints.length > 0) {
      if (this.hints == null) {
        this.hints = new ArrayList<>();
      }
      Collections.addAll(this.hints, hints);
    }
    return self();
  }

  /**
   * The value used when none is given; null when the type has no default.
   */
  public Object getDefaultValue() {
    return null;
  }

  @SuppressWarnings("unchecked")
  protected S self() {
    // This unchecked cast holds as long as each subclass passes itself as S, as every subclass
    // here does.
    return (S) this;
  }
}
