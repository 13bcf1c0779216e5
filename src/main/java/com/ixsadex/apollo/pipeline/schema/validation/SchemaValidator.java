/*
 * Validates and normalizes objects against ObjectType schemas built by SchemaGenerator, appending
 * ValidationError entries to one shared list instead of throwing for bad values. The entry points
 * create that list and call validateObject, which sends Map instances to validateObjectMap
 * (returns a validated copy) and any other object to validateObjectReflect (writes normalized
 * values back onto the instance through fields or setters). Every property value passes through
 * validateValue, which picks a typed validator from the schema's class. Array and map validators
 * call back into validateValue for each element, extending the error path with resolveName or an
 * index. The typed validators fill schema defaults for null values and coerce numbers to
 * Integer/Long or Float/Double, and newDefaultStageConfig uses the Jackson mapper to build a
 * StageConfig from a "type" value plus properties before validating it.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is the ObjectMapper; every validation call otherwise works on its own
 * error list and arguments.
 */
public class SchemaValidator {
    private final static Logger log = LoggerFactory.getLogger(SchemaValidator.class);

    /**
     * Used to serialize and deserialize StageConfig JSON in newDefaultStageConfig and to parse
     * date defaults in validateDate.
     */
    private final ObjectMapper mapper;

    public SchemaValidator(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The schema is regenerated from the instance's runtime class on every call, so a subclass is
     * validated against its own annotations.
     */
    public ValidationResult validate(Object instance) throws IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);
        return validate(instance, schema);
    }

    /**
     * Validates and normalizes an Object instance according to a JSON schema. Map instances are validated by key,
     * any other instance by its @SchemaProperty-annotated fields or getter methods.
     *
     * @param instance The object to validate
     * @param schema The schema that defines the expected values of instance
     * @return A result indicating if this instance is valid, and the normalized instance.
     */
    public ValidationResult validate(Object instance, ObjectType schema) {
        // This single list is passed down the whole recursive walk; every nested validator appends
        // to it rather than returning errors.
        List<ValidationError> errors = new ArrayList<>();
        // An absent parent name keeps top-level error paths unprefixed, e.g. "port" instead of
        // "root.port".
        Object newInstance = validateObject(Optional.<String>absent(), instance, schema, errors);
        return new ValidationResult(newInstance, errors);
    }

    public ValidationResult validate(Map<String, Object> instanceAsMap, ObjectType schema) throws NoSuchFieldException, IllegalAccessException {
        List<ValidationError> errors = new ArrayList<>();
        // The cast holds because validateObject routes any Map to validateObjectMap, which returns
        // a Map; a null map comes back as null.
        Map<String, Object> validatedProperties = (Map<String, Object>)validateObject(Optional.<String>absent(), instanceAsMap, schema, errors);
        return new ValidationResult(validatedProperties, errors);
    }

    /**
     * The JsonTypeName value supplies the "type" discriminator the mapper needs to pick the
     * concrete class; the assert comparing it with the Schema annotation's type runs only when
     * assertions are enabled.
     */
    public <T extends StageConfig> T newDefaultStageConfig(Class<T> clazz, Map<String,Object> properties) throws IOException, NoSuchFieldException, IllegalAccessException  {
        JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
        Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
        assert jsonTypeName.value().equals(schema.type());

        String json;
        // A non-empty map is changed in place by adding "type"; the empty branch builds the JSON
        // literally, so the immutable emptyMap from the one-argument overload is never written to.
        if (properties.size() > 0) {
            properties.put("type", jsonTypeName.value());
            json = mapper.writeValueAsString(properties);
        } else {
            json = "{\"type\": \""+jsonTypeName.value()+"\"}";
        }
        // After Jackson builds the instance, validate runs the reflective path, so schema defaults
        // and normalized values are written onto stageConfig itself before it is returned.
        T stageConfig = mapper.readValue(json, clazz);
        ValidationResult result = validate(stageConfig);

        if (result.isValid()) {
            return stageConfig;
        } else {
            // Any validation error makes the whole construction fail, with the error list included
            // in the message.
            throw new IOException("Could not create default StageConfig for class " + clazz.getName() + ". Had " +
                    "validation errors: "+result.getErrors());
        }

    }

    /**
     * With no properties the JSON holds only the type, so every value comes from the class's own
     * initializers or from schema defaults.
     */
    public <T extends StageConfig> T newDefaultStageConfig(Class<T> clazz) throws IOException, NoSuchFieldException, IllegalAccessException  {
        return newDefaultStageConfig(clazz, Collections.<String,Object>emptyMap());
    }

    /**
     * Any exception raised while validating, including the one thrown for an invalid result,
     * leaves this method as a RESTError with INTERNAL_SERVER_ERROR status.
     */
    public ValidationResult validateStageConfig(StageConfig instance) throws RESTError {
        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);
        try {
            ValidationResult result = validate(instance, schema);
            if (!result.isValid()) {
                throw new RESTValidationError(result.getErrors());
            }
            return result;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    /**
     * IMPORTANT: Normalized values will be set only if the property is a field or the schema contains a default
     *            value for the property. Otherwise normalized value will be discarded.
     */
    public void validateField(SchemaGenerator.AccessibleProperty field, Object parent, Optional<String> parentName, AnyType schema, List<ValidationError> errors) {
        // Needed so private fields and non-public getters can be read and written; without it
        // reflective access fails and getValueForProperty turns that into a RuntimeException.
        field.getAccessibleObject().setAccessible(true);
        Object value = getValueForProperty(parent, field);
        // Builds the dotted error path, e.g. parent "server" and field "port" give "server.port".
        String name = resolveName(parentName, field.getName());

        // The declared generic type is passed so array and map validators can find element types,
        // e.g. a List<String> field yields String for its items.
        value = validateValue(name, value, field.getGenericType(), schema, errors);

        // set normalized values only for field properties and the ones with default value in schema
        if (field.getAccessibleObject() instanceof Field || schema.getDefaultValue() != null) {
            // For a getter-based property this needs a public setter whose name is built by
            // getSetterName and whose parameter is the property's type; a missing setter raises a
            // RuntimeException.
            setValueForProperty(parent, field, value);
        }
    }
  
    /**
     * Dispatches on the schema's class; a failed cast becomes a "value.not.*" error and the
     * original value is returned unchanged, and a schema matching none of these branches passes
     * the value through untouched.
     */
    public Object validateValue(String name, Object value, Type type, AnyType schema, List<ValidationError> errors) {
        if (schema instanceof StringType) {
            try {
                StringType stringSchema = (StringType)schema;
                String format = stringSchema.getFormat();
                if (format != null) {
                    // A String value is checked as a string; otherwise the value's class is chosen by
                    // the format: "date-time" expects a Date, "regex" a Pattern, and anything else a String.
                    if (value instanceof String) value = validateString(name, (String)value, stringSchema, errors);
                    else if (format.equalsIgnoreCase("date-time")) value = validateDate(name, (Date)value, stringSchema, errors);
                    else if (format.equalsIgnoreCase("regex"))value = validateRegex(name, (Pattern)value, stringSchema, errors);
                    else value = validateString(name, (String)value, stringSchema, errors);
                } else if (type instanceof Class<?>) {
                    // Enum-typed properties with a StringType schema go to validateEnum, which
                    // only applies a default and runs no string checks.
                    if (Enum.class.isAssignableFrom((Class<?>)type)) value = validateEnum(name, (Enum<?>)value, type, stringSchema, errors);
                    else value = validateString(name, (String)value, stringSchema, errors);
                } else {
                    // Non-Class types, such as parameterized ones, are always treated as plain
                    // strings.
                    value = validateString(name, (String)value, stringSchema, errors);
                }
            } catch (ClassCastException e) {
                // E.g. an Integer 5 under a StringType schema is recorded as "value.not.string"
                // and stays 5.
                errors.add(new ValidationError(name, value, "value.not.string"));
            }
        } else if (schema instanceof IntegerType) {
            try {
                value = validateInteger(name, (Number)value, type, (IntegerType)schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.integer"));
            }
        } else if (schema instanceof NumberType) {
            try {
                value = validateNumber(name, (Number)value, type, (NumberType)schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.number"));
            }
        } else if (schema instanceof ArrayType) {
            try {
                value = validateArray(name, (Collection<?>)value, type, (ArrayType)schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.array"));
            }
        } else if (schema instanceof ObjectType) {
            // An ObjectType whose additionalProperties is a schema is a free-form map whose values
            // all share that schema; otherwise it has fixed, named properties.
            if (((ObjectType) schema).getAdditionalProperties() instanceof AnyType) {
                try {
                    value = validateMap(name, (Map<String, ?>) value, type, (ObjectType) schema, errors);
                } catch (ClassCastException e) {
                    errors.add(new ValidationError(name, value, "value.not.map"));
                }
            } else {
                // No cast is needed here because validateObject accepts both maps and ordinary
                // objects, so there is no ClassCastException to catch.
                value = validateObject(Optional.of(name), value, (ObjectType) schema, errors);
            }
        } else if (schema instanceof BooleanType) {
            try {
                value = validateBoolean(name, (Boolean)value, (BooleanType)schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.boolean"));
            }
        }

        return value;
    }

    /**
     * Null passes straight through; required-value checks happen one level up, in the parent's
     * required loop.
     */
    public Object validateObject(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
        if (value == null) return value;
        Class<?> clazz = value.getClass();
        // Dispatch uses the runtime class, so any Map implementation takes the copying path even
        // when the declared type is a bean.
        if (Map.class.isAssignableFrom(clazz)) {
            value = validateObjectMap(name, (Map<String,Object>)value, schema, errors);
        } else {
            value = validateObjectReflect(name, value, schema, errors);
        }
        return value;
    }

    /**
     * NOTE: Returns a copy of the map with the validated, normalized property values.
     */
    public Map<String,Object> validateObjectMap(Optional<String> parent, Map<String,Object> value, ObjectType schema, List<ValidationError> errors) {
        if (value == null) return null;
        // Copying keeps the caller's map unchanged; keys not named in the schema are carried over
        // unvalidated and produce no error.
        Map<String,Object> validatedProperties = new HashMap<>();
        validatedProperties.putAll(value);

        for (String name : schema.getProperties().keySet()) {
            String resolvedName = resolveName(parent, name);
            Object property = value.get(name);
            Object validatedProperty;
            // A missing or null property is stored as an explicit null and skipped, so no schema
            // default is applied to map instances here.
            if (property == null) {
               validatedProperties.put(name, null);
               continue;
            }
            AnyType propertySchema = schema.getProperties().get(name);
            // A nested map under an ObjectType schema recurses directly, so even an ObjectType
            // with additionalProperties is checked here by its named properties rather than by
            // validateMap.
            if (propertySchema instanceof ObjectType && property instanceof Map) {
                validatedProperty = validateObjectMap(Optional.of(resolvedName), (Map<String,Object>)property, (ObjectType) schema.getProperties().get(name), errors);
            } else {
                // The generic superclass of the instance's class is used as the type parameterization; the runtime
                // type arguments of a collection instance cannot be recovered by reflection.
                validatedProperty = validateValue(resolvedName, property, property.getClass().getGenericSuperclass(), schema.getProperties().get(name), errors);
            }
            validatedProperties.put(name, validatedProperty);
        }

        // Required keys are checked on the validated copy after normalization, so a key present
        // with a null value still reports "value.required".
        if (schema.getRequired() != null) {
            for (String fieldName : schema.getRequired()) {
                Object fieldValue = validatedProperties.get(fieldName);
                if (fieldValue == null) {
                    errors.add(new ValidationError(resolveName(parent, fieldName), fieldValue, "value.required"));
                }
            }
        }

        return validatedProperties;
    }

    /**
     * IMPORTANT: Normalized values and schema defaults are written back onto the instance itself (see validateField),
     *            and the same instance is returned.
     */
    public Object validateObjectReflect(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
        if (value == null) return null;
        Class<?> clazz = value.getClass();
        // Collects annotated properties from the whole class hierarchy and indexes them by
        // property name for lookup against schema names.
        Map<String,SchemaGenerator.AccessibleProperty> properties = toMap(getAnnotatedPropertiesForClassHierarchy(clazz, new HashSet<SchemaGenerator.AccessibleProperty>()));

        // Only schema properties are visited: a schema property with no matching annotated
        // property reports "field.not.allowed", while class properties missing from the schema are
        // ignored.
        for (String fieldName : schema.getProperties().keySet()) {
            AnyType fieldSchema = schema.getProperties().get(fieldName);
            SchemaGenerator.AccessibleProperty property = properties.get(fieldName);
            if (property != null) {
                validateField(property, value, name, fieldSchema, errors);
            } else {
                errors.add(new ValidationError(resolveName(name, fieldName), null, "field.not.allowed"));
            }
        }

        if (schema.getRequired() != null) {
            for (String fieldName : schema.getRequired()) {
                SchemaGenerator.AccessibleProperty field = properties.get(fieldName);
                if (field == null) {
                    // Programmer error: the schema doesn't match the class, so no reasonable validation errors can
                    // be generated.
                    throw new RuntimeException("Class "+clazz.getName()+" does not have required field " + fieldName);
                }
                field.getAccessibleObject().setAccessible(true);
                // Read after validateField has run, so a schema default written back above
                // satisfies the required check.
                Object fieldValue = getValueForProperty(value, field);
                if (fieldValue == null) {
                    errors.add(new ValidationError(resolveName(name, fieldName), null, "value.required"));
                }
            }
        }

        return value;
    }

    /**
     * Recurses to the top of the hierarchy first, so superclass properties are added before
     * subclass ones; the Set drops duplicates by AccessibleProperty equality.
     */
    private Set<SchemaGenerator.AccessibleProperty> getAnnotatedPropertiesForClassHierarchy(Class<?> clazz, Set<SchemaGenerator.AccessibleProperty> currentSet) {
        Class<?> superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            currentSet = getAnnotatedPropertiesForClassHierarchy(superClazz, currentSet);
        }
        currentSet.addAll(SchemaGenerator.getAnnotatedProperties(clazz));
        return currentSet;
    }

    /**
     * A Field is read directly; any other accessible object is invoked with no arguments as a
     * getter. A reflection failure is logged with its cause and rethrown as a RuntimeException
     * that carries only the message.
     */
    private Object getValueForProperty(Object object, SchemaGenerator.AccessibleProperty field) {
        try {
            Object fieldValue;
            if (field.getAccessibleObject() instanceof Field) {
                fieldValue = ((Field) field.getAccessibleObject()).get(object);
            } else {
                fieldValue = ((Method) field.getAccessibleObject()).invoke(object);
            }
            return fieldValue;
        } catch (Exception e) {
            log.error("Error reading property " + field.getName() + " from class " + object.getClass().getName(), e);
            throw new RuntimeException("Could not read property " + field.getName() + " from class "+object.getClass().getName());
        }
    }

    private void setValueForProperty(Object object, SchemaGenerator.AccessibleProperty field, Object value) {
        try {
            if (field.getAccessibleObject() instanceof Field) {
                ((Field) field.getAccessibleObject()).set(object, value);
            } else {
                // getMethod finds only public methods on the runtime class, matched by name and
                // the property's declared type, e.g. "maxRetries" of type int needs
                // setMaxRetries(int).
                Method setter = object.getClass().getMethod(getSetterName(field), field.getType());
                setter.invoke(object, value);
            }
        } catch (Exception e) {
            log.error("Error set property " + field.getName() + " from class " + object.getClass().getName(), e);
            throw new RuntimeException("Could not set property " + field.getName() + " from class "+object.getClass().getName());
        }
    }

    protected String getSetterName(SchemaGenerator.AccessibleProperty field) {
        // Upper-cases only the first character, e.g. "port" gives "setPort"; an empty name would
        // throw StringIndexOutOfBoundsException.
        return "set"+Character.toUpperCase(field.getName().charAt(0))+field.getName().substring(1);
    }

    private Map<String,SchemaGenerator.AccessibleProperty> toMap(Set<SchemaGenerator.AccessibleProperty> annotatedProperties) {
        Map<String,SchemaGenerator.AccessibleProperty> map = new HashMap<>();
        for (SchemaGenerator.AccessibleProperty annotatedProperty : annotatedProperties) {
            map.put(annotatedProperty.getName(), annotatedProperty);
        }
        return map;
    }

        /**
         * Resolves a schema name to a Field by exact name, then by SchemaProperty name, then by
         * the camel-case form of a dashed name, searching superclasses when nothing matches. An
         * annotated field is matched only by its exact or SchemaProperty name, never by the
         * camel-case form.
         */
        private Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        try {
            Field[] fields = clazz.getDeclaredFields();
            String camelCaseFieldName = null;
            // E.g. "max-retries" becomes "maxRetries"; names without a dash skip the camel-case
            // comparison entirely.
            if (fieldName.contains("-")) camelCaseFieldName = camelCase(fieldName);

            for (Field field : fields) {
                if (field.getName().equals(fieldName)) {
                    return field;
                } else if (field.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                    Annotations.SchemaProperty sp = field.getAnnotation(Annotations.SchemaProperty.class);
                    if (sp.name() != null && sp.name().equals(fieldName)) {
                        return field;
                    }
                } else if (camelCaseFieldName != null && field.getName().equals(camelCaseFieldName)) {
                    return field;
                }
            }

            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                    // TODO: how to reverse engineer a field from a method?
                }
            }

            // Throws NoSuchFieldException when no declared field matched, which sends the search
            // to the superclass in the catch below.
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // Recurse on getField for all superclasses
            if (clazz.getSuperclass() != null) {
                // Climbs until a class with no superclass, then rethrows the last
                // NoSuchFieldException.
                return getField(clazz.getSuperclass(), fieldName);
            } else {
                throw e;
            }
        }
    }

    private final static Pattern DASH_PATTERN = Pattern.compile("-");
    /**
     * Splits on dashes, skips empty pieces and capitalizes the first letter of each later piece:
     * "max--retry-count" gives "maxRetryCount", and "-foo" gives "foo" because the leading empty
     * piece is skipped. Null returns null.
     */
    public static String camelCase(String fieldName) {
        if (fieldName == null) return null;
        StringBuilder ret = new StringBuilder(fieldName.length());
        boolean first = true;
        for (String word: DASH_PATTERN.split(fieldName)) {
            if (!word.isEmpty()) {
                if (first) {
                    first = false;
                    ret.append(word);
                } else {
                    ret.append(Character.toUpperCase(word.charAt(0)));
                    ret.append(word.substring(1));
                }
            }
        }

        return ret.toString();
    }

    /**
     * Bounds are checked against the input size and reported with an unmodifiable view; the result
     * is a new LinkedHashMap, so validated entries keep the input's iteration order.
     */
    public Map<String,?> validateMap(String name, Map<String,?> value, Type type, ObjectType schema, List<ValidationError> errors) {
        if (value == null) return value;

        if (schema.getMinProperties() != null && value.size() < schema.getMinProperties()) {
            errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.small"));
        }

        if (schema.getMaxProperties() != null && value.size() > schema.getMaxProperties()) {
            errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.large"));
        }

        Map<String,Object> newValue = new LinkedHashMap<>(value.size());

        if (schema.getAdditionalProperties() instanceof AnyType) {
            AnyType valueSchema = schema.getAdditionalProperties();
            // The type must be a parameterized Map whose first argument is the String class;
            // anything else throws IllegalArgumentException, and a non-Class key argument fails
            // the cast with ClassCastException, which validateValue reports as "value.not.map".
            Type valueType = getMapValueType(type);
            for (Map.Entry<String,?> entry : value.entrySet()) {
                // Each entry's error path is "name.key", e.g. "headers.Accept".
                newValue.put(entry.getKey(), validateValue(resolveName(Optional.of(name), entry.getKey()), entry.getValue(), valueType, valueSchema, errors));
            }
        } else {
            throw new UnsupportedOperationException("Only schema values are allowed for \"additionalProperties\"");
        }

        return newValue;
    }

    /**
     * Any Collection is accepted, but the result is always a new ArrayList, so e.g. a Set input
     * comes back as a List.
     */
    public Collection<?> validateArray(String name, Collection<?> value, Type type, ArrayType schema, List<ValidationError> errors) {
        if (value == null) return null;

        if (schema.getMinItems() != null && value.size() < schema.getMinItems()) {
            errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.small"));
        }

        if (schema.getMaxItems() != null && value.size() > schema.getMaxItems()) {
            errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.large"));
        }

        Collection<Object> newValue = new ArrayList<>(value.size());

        AnyType itemSchema = schema.getItems();
        // Requires a parameterized Collection type with one argument; a raw List throws
        // IllegalArgumentException, which validateValue does not catch.
        Type itemType = getArrayItemType(type);
        int i = 0;
        for (Object object : value) {
            // Item error paths are indexed, e.g. "tags[0]", "tags[1]".
            String itemName = name + "[" + (i++) + "]";
            newValue.add(validateValue(itemName, object, itemType, itemSchema, errors));
        }

        return newValue;
    }

    /**
     * Only supplies a default for a null date; a non-null date is returned without any check.
     */
    public Date validateDate(String name, Date value, StringType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            try {
                // The default string goes through the mapper, so it accepts whatever formats the
                // mapper's Date deserialization accepts.
                value = parseDate(name, schema.getDefaultValue(), mapper);
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
            }
        }
        return value;
    }

    public static Date parseDate(String name, String value, ObjectMapper mapper) throws RESTValidationError {
        try {
            // The value is placed inside the JSON text as is, so a value containing a double quote
            // yields malformed JSON and is reported as "invalid.date".
            String json = "{\"date\": \"" + value + "\"}";
            // DateHolder offers a public field that the mapper can bind "date" to.
            DateHolder holder = mapper.readValue(json, DateHolder.class);
            return holder.date;
        } catch (IOException e) {
            throw new RESTValidationError(new ValidationError(name, value, "invalid.date", e));
        }
    }

    public Pattern validateRegex(String name, Pattern value, StringType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            try {
                value = parseRegex(name, schema.getDefaultValue());
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
            }
        }
        return value;
    }

    public static Pattern parseRegex(String name, String value) throws RESTValidationError {
        try {
            // A syntax failure becomes an "invalid.regex" validation error carrying the original
            // exception.
            return Pattern.compile(value);
        } catch (PatternSyntaxException e) {
            throw new RESTValidationError(new ValidationError(name, value, "invalid.regex", e));
        }
    }

    private static class DateHolder
    {
        public Date date;
    }

    /**
     * The default is upper-cased before lookup, e.g. default "info" resolves to the constant INFO;
     * an unknown name makes Enum.valueOf throw IllegalArgumentException, which is not turned into
     * a validation error.
     */
    public Object validateEnum(String name, Enum<?> value, Type type, StringType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            value = Enum.valueOf((Class) type, schema.getDefaultValue().toUpperCase());
        }
        return value;
    }

    public String validateString(String name, String value, StringType schema, List<ValidationError> errors) {
        // The default is applied before the checks, so a default is itself checked against allowed
        // values, lengths and pattern.
        if (value == null && schema.getDefaultValue() != null) value = schema.getDefaultValue();
        if (value == null) return value;

        if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(value)) {
            errors.add(new ValidationError(name, new String(value), "value.not.allowed"));
        }

        if (schema.getMinLength() != null && value.length() < schema.getMinLength()) {
            errors.add(new ValidationError(name, new String(value), "string.too.short"));
        }

        if (schema.getMaxLength() != null && value.length() > schema.getMaxLength()) {
            errors.add(new ValidationError(name, new String(value), "string.too.long"));
        }

        // Pattern.matches needs the whole string to match, e.g. pattern "[a-z]+" rejects "abc1";
        // the pattern is compiled again on each call.
        if (schema.getPattern() != null && !Pattern.matches(schema.getPattern(), value)) {
            errors.add(new ValidationError(name, new String(value), "string.no.match"));
        }

        // Format checks run after the other constraints; the value is returned whether or not they
        // pass.
        if (schema.getFormat() != null) {
            // These formats are not checked
            if (schema.getFormat().equalsIgnoreCase("email")) return value;
            else if (schema.getFormat().equalsIgnoreCase("hostname")) return value;
            else if (schema.getFormat().equalsIgnoreCase("ipv4")) return value;
            else if (schema.getFormat().equalsIgnoreCase("ipv6")) return value;

            else if (schema.getFormat().equalsIgnoreCase("url")) {
                try {
                    // The URL constructor needs a protocol the runtime knows, e.g. "example.com"
                    // with no scheme is reported as "invalid.url".
                    new URL(value);
                } catch (MalformedURLException e) {
                    errors.add(new ValidationError(name, new String(value), "invalid.url", e));
                }
            }

            else if (schema.getFormat().equalsIgnoreCase("uri")) {
                try {
                    // Only URI syntax is checked, so a relative reference such as "a/b" passes.
                    new URI(value);
                } catch (URISyntaxException e) {
                    errors.add(new ValidationError(name, new String(value), "invalid.uri", e));
                }
            } // else Ignore Unrecognized format type for string
        }

        return value;
    }

    public Number validateInteger(String name, Number value, Type type, IntegerType schema, List<ValidationError> errors) {
        if (value == null && schema.getDefaultValue() != null) {
            value = schema.getDefaultValue();
        }
        if (value == null) return value;

        Class<?> valueType = value.getClass();

        // Any Number is truncated to long, e.g. 2.9 becomes 2, and a fractional value is reported;
        // allowedValues must hold Long values for contains to match.
        long longValue = value.longValue();
        // A value such as 2.9 is reported once here, and the remaining checks use the truncated 2.
        if (value.doubleValue() != longValue) {
            errors.add(new ValidationError(name, value, "value.not.integer"));
        }

        if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(longValue)) {
            errors.add(new ValidationError(name, longValue, "value.not.allowed"));
        }

        // With minimum 1, an exclusive minimum rejects 1 and accepts 2, while an inclusive one
        // accepts 1.
        if (schema.getMinimum() != null &&
                ( (schema.getExclusiveMinimum() && longValue <= schema.getMinimum()) ||
                  (!schema.getExclusiveMinimum() && longValue < schema.getMinimum())) ) {
            errors.add(new ValidationError(name, longValue, "number.too.small"));
        }

        if (schema.getMaximum() != null &&
                ( (schema.getExclusiveMaximum() && longValue >= schema.getMaximum()) ||
                  (!schema.getExclusiveMaximum() && longValue > schema.getMaximum())) ) {
            errors.add(new ValidationError(name, longValue, "number.too.large"));
        }

        // E.g. multipleOf 5 and value 12 give 12 % 5 = 2, so "number.not.multiple" is reported.
        if (schema.getMultipleOf() != null && (longValue % schema.getMultipleOf() != 0)) {
            errors.add(new ValidationError(name, longValue, "number.not.multiple"));
        }

        // Values of a Class-typed property are coerced to Integer or Long by that class; otherwise
        // they keep the integer type they entered as.
        if (type instanceof Class) {
            if (Integer.class.isAssignableFrom((Class<?>) type) || type == int.class) {
                // Narrowing to int wraps longs out of int range, e.g. 3000000000 becomes
                // -1294967296.
                return new Integer((int) longValue);
            } else {
                return new Long(longValue);
            }
        } else {
            // Without a Class type only Integer values stay Integer; e.g. a Short or Byte value
            // comes back as Long.
            if (Integer.class.isAssignableFrom(valueType)) {
                return new Integer((int) longValue);
            } else {
                return new Long(longValue);
            }
        }
    }

    public Number validateNumber(String name, Number value, Type type, NumberType schema, List<ValidationError> errors) {
        if (value == null && schema.getDefaultValue() != null) {
            value = schema.getDefaultValue();
        }
        if (value == null) return value;

        Class<?> valueType = value.getClass();

        // All checks use the double value, so allowedValues must hold Double values for contains
        // to match.
        double doubleValue = value.doubleValue();

        if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(doubleValue)) {
            errors.add(new ValidationError(name, doubleValue, "value.not.allowed"));
        }

        if (schema.getMinimum() != null &&
                ( (schema.getExclusiveMinimum() && doubleValue <= schema.getMinimum()) ||
                  (!schema.getExclusiveMinimum() && doubleValue < schema.getMinimum())) ) {
            errors.add(new ValidationError(name, doubleValue, "number.too.small"));
        }

        if (schema.getMaximum() != null &&
                ( (schema.getExclusiveMaximum() && doubleValue >= schema.getMaximum()) ||
                  (!schema.getExclusiveMaximum() && doubleValue > schema.getMaximum())) ) {
            errors.add(new ValidationError(name, doubleValue, "number.too.large"));
        }

        // Floating remainder is inexact, e.g. 0.3 % 0.1 is 0.09999999999999998, so 0.3 is reported
        // as not a multiple of 0.1.
        if (schema.getMultipleOf() != null && (doubleValue % schema.getMultipleOf() != 0)) {
            errors.add(new ValidationError(name, doubleValue, "number.not.multiple"));
        }

        // Values become Float if the property type (or, without a Class type, the value) is a Float,
        // otherwise Double.
        if (type instanceof Class) {
            if (Float.class.isAssignableFrom((Class<?>) type) || type == float.class) {
                // Narrowing to float can lose precision relative to the checked double.
                return new Float((float) doubleValue);
            } else {
                return new Double(doubleValue);
            }
        } else {
            if (Float.class.isAssignableFrom(valueType)) {
                return new Float((float) doubleValue);
            } else {
                return new Double(doubleValue);
            }
        }
    }

    /**
     * Only a default is applied; a non-null Boolean passes unchecked.
     */
    public Boolean validateBoolean(String name, Boolean value, BooleanType schema, List<ValidationError> errors) {
        if ((value == null) && (schema.getDefaultValue() != null)) {
            value = schema.getDefaultValue();
        }
        return value;
    }

    /**
     * E.g. parent "server" and child "port" give "server.port"; an absent parent returns the child
     * name unchanged.
     */
    public static String resolveName(Optional<String> parentName, String childName) {
        if (parentName.isPresent()) {
            return parentName.get() + "." + childName;
        } else {
            return childName;
        }
    }

    /**
     * E.g. List<String> yields String; a non-Collection raw type or a type that is not
     * parameterized throws IllegalArgumentException.
     */
    public static Type getArrayItemType(Type type) {
      if (type instanceof ParameterizedType) {
        ParameterizedType generic = (ParameterizedType)type;
        generic.getRawType();
        if (!Collection.class.isAssignableFrom((Class<?>)((ParameterizedType)type).getRawType())) {
          throw new IllegalArgumentException("Expected a Type for a Collection class");
        }
        Type[] typeParams = ((ParameterizedType)type).getActualTypeArguments();
        if (typeParams.length != 1) {
          throw new IllegalArgumentException("Only expected one type argument for a Collection type");
        }
        return typeParams[0];
      } else {
        throw new IllegalArgumentException("Expected a ParameterizedType for a Collection's type arguments");
      }
    }

    /**
     * E.g. Map<String,Integer> yields Integer; a wrong raw type, argument count or key type throws
     * IllegalArgumentException.
     */
    public static Type getMapValueType(Type type) {
        if (type instanceof ParameterizedType) {
            if (!Map.class.isAssignableFrom((Class<?>)((ParameterizedType)type).getRawType())) {
                throw new IllegalArgumentException("Expected a Type for a Map class");
            }
            Type[] typeParams = ((ParameterizedType)type).getActualTypeArguments();
            if (typeParams.length != 2) {
                throw new IllegalArgumentException("Only expected two type arguments for a Map type");
            }
            if (!String.class.isAssignableFrom((Class<?>)typeParams[0])) {
                throw new IllegalArgumentException("Expected first type argument to be a String for Map type");
            }
            return typeParams[1];
        } else {
            throw new IllegalArgumentException("Expected a ParameterizedType for a Map's type arguments");
        }
    }

}
