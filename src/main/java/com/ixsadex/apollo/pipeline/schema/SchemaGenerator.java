/*
 * Builds a JSON Schema tree from annotated Java classes by reflection. processObject walks the
 * superclass chain from the root down. For each class, getAnnotatedProperties collects the
 * @SchemaProperty fields and methods, and processField hands each one to a builder chosen by the
 * member's raw class. Collections and maps are resolved through their generic type arguments.
 * Nested containers recurse through createArrayType and createMapType, and object items go back
 * into processObject. Every builder rereads annotations from the same member, so one member's
 * constraint annotations also apply to the items or values of its containers.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.EnumProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.MapProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Generates JSON Schemas from Java classes.
 */
public class SchemaGenerator {

  /**
   * Returns an object schema for the class with the properties of all its ancestors included. The
   * recursion bottoms out where getSuperclass returns null, for Object or an interface, and starts
   * from an empty ObjectType. Each level then adds its own declared properties, so parent
   * properties are added before child ones. For B extends A extends Object, the order is Object,
   * then A, then B.
   */
  public static ObjectType processObject(Class clazz) {

    ObjectType schema;

    // first thing is to layer the inheritance from the top (parent classes) down
    Class<?> superClazz = clazz.getSuperclass();
    if (superClazz == null) {
      schema = ObjectType.create();
    } else {
      // The parent's schema is the object this class keeps adding to, so this class's properties,
      // title and groups are layered on top of it.
      schema = processObject(superClazz);
    }

    // set the title and description, if available
    Schema schemaAnnot = (Schema)clazz.getAnnotation(Schema.class);
    // Only this class's own @Schema is read here. When it is present, its title and description
    // are applied after the ancestors', so they are the last ones set.
    if (schemaAnnot != null) {
      String title = schemaAnnot.title();
      schema.withTitle(title).withDescription(schemaAnnot.description());
    }

    // properties
    for (AccessibleProperty property : getAnnotatedProperties(clazz)) {
      // The builder gets the member, its raw class and its generic type; the generic type is
      // needed later to find collection item types and map value types.
      schema.withProperty(property.getName(),
          processField(property.getAccessibleObject(), property.getType(), property.getGenericType()));
      // Required names are recorded separately from the property schema, following the JSON Schema
      // "required" list.
      if (property.isRequired()) {
        schema.withRequired(property.getName());
      }
    }

    // property groups are a way to group properties in the UI, which supports grouping in the rendered JSON Schema form
    SchemaPropertyGroups groups = (SchemaPropertyGroups)clazz.getAnnotation(SchemaPropertyGroups.class);
    if (groups != null) {
      // Each group only carries a label and property names as given in the annotation; nothing
      // here checks that the names match declared properties.
      for (SchemaPropertyGroup group : groups.value()) {
        schema.withPropertyGroup(group.label(), group.properties());
      }
    }

    return schema;
  }

  public static Set<AccessibleProperty> getAnnotatedProperties(Class clazz) {
    Set<AccessibleProperty> properties = new LinkedHashSet<AccessibleProperty>();

    for (java.lang.reflect.Field f : clazz.getDeclaredFields()) {
      SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
      if (schemaProperty != null) {
        // An empty annotation name falls back to the Java field name.
        String name = schemaProperty.name().isEmpty() ? f.getName() : schemaProperty.name();
        AccessibleProperty schemaPropertyField =
            new AccessibleProperty(name, f, f.getType(), f.getGenericType(), schemaProperty.required());
        properties.add(schemaPropertyField);
      }
    }

    for (java.lang.reflect.Method m : clazz.getDeclaredMethods()) {
      SchemaProperty schemaProperty = m.getAnnotation(SchemaProperty.class);
      if (schemaProperty != null) {
        // For methods the fallback name is derived bean-style from the method name, not taken from
        // the raw method name.
        String name = schemaProperty.name().isEmpty() ? getPropertyNameFromMethod(m) : schemaProperty.name();
        AccessibleProperty schemaPropertyField =
            new AccessibleProperty(name, m, m.getReturnType(), m.getGenericReturnType(), schemaProperty.required());
        properties.add(schemaPropertyField);
      }
    }

    return properties;
  }

  /**
   * Strips a bean prefix and lowercases the next letter. getFooBar becomes fooBar. isActive
   * becomes active, but only when the return type is boolean or Boolean; an isActive returning
   * String keeps its full name. Any other name, such as size, is returned unchanged.
   */
  private static String getPropertyNameFromMethod(Method m) {
    String name = m.getName();
    if (name.startsWith("get")) {
      name = name.substring("get".length());
      name = name.substring(0, 1).toLowerCase() + name.substring(1);
    } else if (name.startsWith("is") && (boolean.class.equals(m.getReturnType()) || Boolean.class.equals(m.getReturnType()))) {
      name = name.substring("is".length());
      name = name.substring(0, 1).toLowerCase() + name.substring(1);
    }
    return name;
  }

  public static AnyType processField(AccessibleObject f, Class clazz, Type type) {
    AnyType fieldSchema = null;

    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (schemaProperty == null) {
      throw new IllegalStateException("Missing required @SchemaProperty annotation");
    }

    if (isEnumType(clazz)) {
      fieldSchema = processEnum(f, clazz);
    } else if (isStringType(clazz)) {
      fieldSchema = processString(f, clazz);
    } else if (isIntegerType(clazz)) {
      fieldSchema = processInteger(f);
    } else if (isNumberType(clazz)) {
      fieldSchema = processNumber(f);
    } else if (isBooleanType(clazz)) {
      fieldSchema = processBoolean(f);
    } else if (isArrayType(clazz)) {
      fieldSchema = processArray(f, (ParameterizedType)type);
    } else if (isMapType(clazz)) {
      fieldSchema = processMap(f, (ParameterizedType)type);
    } else {
      // assume an object
      fieldSchema = processObject((Class)type);
    }

    // These are set after the kind-specific builder returns, so the member's title and description
    // also replace any @Schema title and description that processObject set for a nested object
    // type.
    fieldSchema.withTitle(schemaProperty.title());
    fieldSchema.withDescription(schemaProperty.description());
    fieldSchema.withHints(schemaProperty.hints());

    return fieldSchema;
  }

  public static StringType processString(AccessibleObject f, Class<?> type) {
    StringType fieldSchema = createStringType(type);

    // set the default value
    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (!schemaProperty.defaultValue().isEmpty()) {
      fieldSchema.withDefaultValue(schemaProperty.defaultValue());
    }

    StringProperty annot = f.getAnnotation(StringProperty.class);
    if (annot != null) {
      if (!annot.format().isEmpty())
        fieldSchema.withFormat(annot.format());

      if (annot.minLength() > -1)
        fieldSchema.withMinLength(annot.minLength());

      if (annot.maxLength() > -1)
        fieldSchema.withMaxLength(annot.maxLength());

      if (!annot.pattern().isEmpty()) {
        // Pattern.compile throws PatternSyntaxException for a malformed expression, so a bad
        // pattern stops generation here rather than ending up in the schema.
        Pattern.compile(annot.pattern()); // try to compile to fail fast
        fieldSchema.withPattern(annot.pattern());
      }

      // allowedValues is passed whenever the annotation is present, including when its array is
      // empty.
      fieldSchema.withAllowedValues(annot.allowedValues());
    }

    return fieldSchema;
  }

  /**
   * Maps the string-like Java types that isStringType accepts to a JSON Schema format; a plain
   * String gets none. URI and URL both map to "url". Subclasses match too, because
   * isAssignableFrom is used.
   */
  public static StringType createStringType(Class<?> clazz) {
    StringType fieldSchema = StringType.create();

    if (Pattern.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("regex");
    } else if (Date.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("date-time");
    } else if (URL.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    } else if (URI.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    }

    return fieldSchema;
  }

  /**
   * Long.MIN_VALUE and Long.MAX_VALUE mean that minimum and maximum are unset, and multipleOf 0
   * means unset.
   */
  public static IntegerType processInteger(AccessibleObject f) {

    IntegerType fieldSchema = IntegerType.create();

    // set the default value
    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (!schemaProperty.defaultValue().isEmpty()) {
      // The default is parsed with Long.valueOf. So "42" becomes 42, while "4.2" or "abc" throws
      // NumberFormatException and aborts generation.
      fieldSchema.withDefaultValue(Long.valueOf(schemaProperty.defaultValue()));
    }

    IntegerProperty annot = f.getAnnotation(IntegerProperty.class);
    if (annot != null) {
      if (annot.minimum() > Long.MIN_VALUE)
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());

      if (annot.maximum() < Long.MAX_VALUE)
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());

      if (annot.multipleOf() != 0)
        fieldSchema.withMultipleOf(annot.multipleOf());

      for (long value : annot.allowedValues()) {
        // Allowed values are added one call at a time, in annotation order.
        fieldSchema.withAllowedValues(value);
      }
    }

    return fieldSchema;
  }

  /**
   * Mirrors processInteger with doubles. The default goes through Double.valueOf, so "1e3" yields
   * 1000.0, and unparseable text throws NumberFormatException.
   */
  public static NumberType processNumber(AccessibleObject f) {

    NumberType fieldSchema = NumberType.create();

    // set the default value
    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (!schemaProperty.defaultValue().isEmpty()) {
      fieldSchema.withDefaultValue(Double.valueOf(schemaProperty.defaultValue()));
    }

    NumberProperty annot = f.getAnnotation(NumberProperty.class);
    if (annot != null) {
      // Double.MIN_VALUE acts as "not set". Any other minimum, including 0 or below, is emitted.
      if (annot.minimum() != Double.MIN_VALUE)
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());

      // Double.MAX_VALUE is the unset marker for maximum, so only a smaller value is emitted.
      if (annot.maximum() < Double.MAX_VALUE)
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());

      if (annot.multipleOf() != 0)
        fieldSchema.withMultipleOf(annot.multipleOf());

      for (double value : annot.allowedValues()) {
        fieldSchema.withAllowedValues(value);
      }
    }

    return fieldSchema;
  }

  public static BooleanType processBoolean(AccessibleObject f) {

    BooleanType fieldSchema = BooleanType.create();

    // set the default value
    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (!schemaProperty.defaultValue().isEmpty()) {
      // Boolean.valueOf yields true only for "true" in any letter case; any other non-empty text,
      // such as "yes", yields false rather than failing.
      fieldSchema.withDefaultValue(Boolean.valueOf(schemaProperty.defaultValue()));
    }

    BooleanProperty annot = f.getAnnotation(BooleanProperty.class);
    if (annot != null) {
      // no real use for BooleanProperty - only here to fit the pattern used by everything else
    }

    return fieldSchema;
  }

  /**
   * Builds a string schema limited to the enum's constant names. A non-empty default must match
   * one of those lowercased names exactly. For a constant RED the allowed value is "red", so a
   * default of "RED" throws IllegalArgumentException.
   */
  public static StringType processEnum(AccessibleObject f, Class<?> clazz) {

    StringType fieldSchema = createEnumType(clazz);

    // set the default value
    SchemaProperty schemaProperty = f.getAnnotation(SchemaProperty.class);
    if (!schemaProperty.defaultValue().isEmpty()) {
      String defaultValue = schemaProperty.defaultValue();
      if (!fieldSchema.getAllowedValues().contains(defaultValue)) {
        throw new IllegalArgumentException("Invalid default value '" + defaultValue + "' for enum " + clazz);
      }
      fieldSchema.withDefaultValue(schemaProperty.defaultValue());
    }

    EnumProperty annot = f.getAnnotation(EnumProperty.class);
    if (annot != null) {
      // no real use for EnumProperty - only here to fit the pattern used by everything else
    }

    return fieldSchema;
  }

  /**
   * The class must be an enum, because getEnumConstants returns null otherwise. Each constant's
   * toString is lowercased, so an overridden toString changes the allowed values.
   */
  public static StringType createEnumType(Class<?> clazz) {
    Object[] constants = clazz.getEnumConstants();
    String[] strings = new String[constants.length];
    for (int c = 0; c < constants.length; c++) {
      strings[c] = constants[c].toString().toLowerCase();
    }
    return StringType.create().withAllowedValues(strings);
  }

  public static ArrayType<?> processArray(AccessibleObject f, ParameterizedType type) {

    ArrayType<?> arraySchema = createArrayType(f, type);

    ArrayProperty arrayProperty = f.getAnnotation(ArrayProperty.class);
    if (arrayProperty != null) {
      if (arrayProperty.minItems() > -1)
        arraySchema.withMinItems(arrayProperty.minItems());

      if (arrayProperty.maxItems() > -1)
        arraySchema.withMaxItems(arrayProperty.maxItems());
    }

    return arraySchema;
  }

  /**
   * The raw type must be a Collection with exactly one type argument. A parameterized item type
   * may only be another Collection or a Map; any other parameterized item throws
   * UnsupportedOperationException. A plain item class is dispatched like processField, reusing the
   * member's annotations for the item schema. Type arguments are cast to Class, so the item type
   * is expected to be a plain class rather than a wildcard or type variable.
   */
  public static ArrayType<?> createArrayType(AccessibleObject f, ParameterizedType type) {
    ArrayType<?> arraySchema;
    if (!Collection.class.isAssignableFrom((Class<?>)type.getRawType())) {
      throw new IllegalArgumentException("Expected Collection type, found " + type.getRawType());
    }

    // need to grab the generic type param to determine the item type
    Type[] typeParams = type.getActualTypeArguments();
    if (typeParams.length != 1) {
      throw new IllegalStateException(
          "Expected one type param for an array type, saw " + typeParams.length);
    }
    Type itemType = typeParams[0];
    if (itemType instanceof ParameterizedType) {
      // list of lists or list of maps
      Type itemRawType = ((ParameterizedType)itemType).getRawType();
      Class<?> itemRawClass = (Class)itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        // array of arrays?
        arraySchema = ArrayType.createArrayArray(processArray(f, (ParameterizedType)itemType));
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        // array of maps?
        arraySchema = ArrayType.createObjectArray(processMap(f, (ParameterizedType)itemType));
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      Class<?> clazz = (Class)itemType;
      // array of string primitives, enums, integers, etc.
      if (isStringType(clazz)) {
        arraySchema = ArrayType.createStringArray(processString(f, clazz));
      } else if (isEnumType(clazz)) {
        arraySchema = ArrayType.createStringArray(processEnum(f, clazz));
      } else if (isIntegerType(clazz)) {
        arraySchema = ArrayType.createIntegerArray(processInteger(f));
      } else if (isNumberType(clazz)) {
        arraySchema = ArrayType.createNumberArray(processNumber(f));
      } else if (isBooleanType(clazz)) {
        arraySchema = ArrayType.createBooleanArray(processBoolean(f));
      } else {
        // array of objects?
        arraySchema = ArrayType.createObjectArray(processObject(clazz));
      }
    }

    // List gives uniqueItems false and Set gives true. Any other Collection, such as a Queue,
    // throws at this point, after the item schema has already been built.
    Class<?> rawClass = (Class)type.getRawType();
    if (List.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(false);
    } else if (Set.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(true);
    } else {
      throw new RuntimeException("Only List and Set collection types are supported");
    }

    return arraySchema;
  }

  public static ObjectType processMap(AccessibleObject f, ParameterizedType type) {

    ObjectType fieldSchema = createMapType(f, type);

    MapProperty mapProperty = f.getAnnotation(MapProperty.class);
    if (mapProperty != null) {
      if (mapProperty.minProperties() > -1)
        fieldSchema.withMinProperties(mapProperty.minProperties());

      if (mapProperty.maxProperties() > -1)
        fieldSchema.withMaxProperties(mapProperty.maxProperties());
    }
    return fieldSchema;
  }

  /**
   * A Map becomes an object schema whose additionalProperties describes every value. Keys must be
   * exactly String.class, so Map<Integer, X> is rejected. Values are dispatched like array items:
   * nested collections and maps recurse with the same member, plain classes go through the scalar
   * builders, and anything else becomes a nested object.
   */
  public static ObjectType createMapType(AccessibleObject f, ParameterizedType type) {

    // need to grab the generic type param to determine the value type
    if (!Map.class.isAssignableFrom((Class<?>)type.getRawType())) {
      throw new IllegalArgumentException("Expected Map, found " + type.getRawType());
    }

    Type[] typeParams = type.getActualTypeArguments();
    if (typeParams.length != 2) {
      throw new IllegalStateException(
          "Expected 2 type params for a Map, saw " + typeParams.length);
    }
    if (typeParams[0] != String.class) {
      throw new IllegalStateException(
          "Only String keys are allowed for Maps, not " + typeParams[0]);
    }

    AnyType valueSchema = null;

    Type valueType = typeParams[1];
    if (valueType instanceof ParameterizedType) {
      // handle maps like Map<String,List<String>>

      Type itemRawType = ((ParameterizedType)valueType).getRawType();
      Class<?> itemRawClass = (Class)itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        // map of arrays
        valueSchema = processArray(f, (ParameterizedType)valueType);
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        // map of maps
        valueSchema = processMap(f, (ParameterizedType)valueType);
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      Class<?> clazz = (Class)valueType;

      if (isStringType(clazz)) {
        valueSchema = processString(f, clazz);
      } else if (isEnumType(clazz)) {
        valueSchema = processEnum(f, clazz);
      } else if (isIntegerType(clazz)) {
        valueSchema = processInteger(f);
      } else if (isNumberType(clazz)) {
        valueSchema = processNumber(f);
      } else if (isBooleanType(clazz)) {
        valueSchema = processBoolean(f);
      } else {
        // map of objects
        valueSchema = processObject((Class)clazz);
      }
    }

    return ObjectType.create().withAdditionalProperties(valueSchema);
  }

  /**
   * With primitive classes, isAssignableFrom is true only for the identical primitive, so there is
   * no widening. byte, char and their wrappers are not listed, so in processField they fall
   * through to the object branch.
   */
  public static boolean isIntegerType(Class<?> clazz) {
    return short.class.isAssignableFrom(clazz) || Short.class.isAssignableFrom(clazz) ||
        int.class.isAssignableFrom(clazz) || Integer.class.isAssignableFrom(clazz) ||
        long.class.isAssignableFrom(clazz) || Long.class.isAssignableFrom(clazz);
  }

  public static boolean isNumberType(Class<?> clazz) {
    return double.class.isAssignableFrom(clazz) || Double.class.isAssignableFrom(clazz) ||
        float.class.isAssignableFrom(clazz) || Float.class.isAssignableFrom(clazz);
  }

  public static boolean isBooleanType(Class<?> clazz) {
    return boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz);
  }

  /**
   * Date subclasses such as java.sql.Timestamp also count, because the check is by assignability.
   */
  public static boolean isStringType(Class<?> clazz) {
    return String.class.isAssignableFrom(clazz) || Pattern.class.isAssignableFrom(clazz) ||
        URL.class.isAssignableFrom(clazz) || URI.class.isAssignableFrom(clazz) ||
        Date.class.isAssignableFrom(clazz);
  }

  public static boolean isEnumType(Class<?> clazz) {
    return clazz.isEnum();
  }

  public static boolean isMapType(Class<?> clazz) {
    return Map.class.isAssignableFrom(clazz);
  }

  /**
   * Any Collection counts here, but createArrayType later accepts only List and Set.
   */
  public static boolean isArrayType(Class<?> clazz) {
    return Collection.class.isAssignableFrom(clazz);
  }

  /**
   * A resolved schema member: the reflected field or method, the property name after any override,
   * its raw and generic types, and the required flag. Instances are compared by all five values so
   * that the LinkedHashSet in getAnnotatedProperties can drop exact duplicates.
   */
  public static class AccessibleProperty {
    private final String name;
    private final boolean required;
    private final Type genericType;
    private final AccessibleObject accessibleObject;
    private final Class type;

    public AccessibleProperty(
        String name, AccessibleObject f, Class<?> type, Type genericType, boolean required) {
      this.name = name;
      this.accessibleObject = f;
      this.type = type;
      this.genericType = genericType;
      this.required = required;
    }

    public String getName() {
      return name;
    }

    public boolean isRequired() {
      return required;
    }

    public Type getGenericType() {
      return genericType;
    }

    public AccessibleObject getAccessibleObject() {
      return accessibleObject;
    }

    public Class getType() {
      return type;
    }

    @Override
    public String toString() {
      // Only the name and required flag are shown; the types and the member are left out.
      return "AccessibleProperty{" +
          "name='" + name + '\'' +
          ", required=" + required +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AccessibleProperty)) return false;

      AccessibleProperty that = (AccessibleProperty)o;

      if (required != that.required) return false;
      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      if (genericType != null ? !genericType.equals(that.genericType) : that.genericType != null)
        return false;
      if (accessibleObject != null
          ? !accessibleObject.equals(that.accessibleObject)
          : that.accessibleObject != null)
        return false;
      // Equality compares all five fields, so the same name on a field and on a method gives two
      // unequal properties.
      return type != null ? type.equals(that.type) : that.type == null;

    }

    @Override
    public int hashCode() {
      // Combines the same five fields that equals compares, using the usual 31-multiplier scheme,
      // so equal properties always hash alike.
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (required ? 1 : 0);
      result = 31 * result + (genericType != null ? genericType.hashCode() : 0);
      result = 31 * result + (accessibleObject != null ? accessibleObject.hashCode() : 0);
      result = 31 * result + (type != null ? type.hashCode() : 0);
      return result;
    }
  }
}
