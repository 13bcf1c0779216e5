package com.ixsadex.apollo.graphs;

import com.ixsadex.apollo.common.util.TypeUtils;
import com.tinkerpop.blueprints.Element;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class SolrElement implements Element, Serializable {

    /**
     * Uniquely identifies an element
     */
    public static final String ID = "id";

    /**
     * The Solr "_version_" field
     */
    public static final String RECORD_VERSION_FIELD = "_version_";

    /**
     * The field used for recording element labels
     */
    public static final String LABEL = "_label";

    /**
     * Mutable unless built with null properties; setProperty then fails on the empty map.
     */
    protected final Map<String, Object> properties;

    protected final String id;

    /**
     * Create a new instance of this element. The provided properties map is used as is.
     *
     * @param properties The set of Name-Value pairs; an empty map is used if null is provided
     * @param id         The unique id for this element
     */
    public SolrElement(Map<String, Object> properties, String id) {
        if (properties != null) {
            // The caller's map is kept, not copied, so later changes on either side are shared.
            this.properties = properties;
        } else {
            this.properties = Collections.emptyMap();
        }
        this.id = id;
    }

    /**
     * Create a new element with no properties and a random id.
     */
    public SolrElement() {
        this.properties = new HashMap<>();
        this.id = UUID.randomUUID().toString();
    }

    public static Set<String> addFieldValuesToSet(Set<String> itemSet, Element element, String fieldName) {
        // A non-list value here fails with a ClassCastException when used.
        List<String> fieldValues = element.getProperty(fieldName);
        if ( null != fieldValues && !fieldValues.isEmpty()) {
            itemSet.addAll(fieldValues);
        }
        return itemSet;
    }

    public Object getId() {
        return id;
    }

    @Override
    public <T> T getProperty(String key) {
        Object object = properties.get(key);
        return TypeUtils.<T>convertInstanceOfObject(object);
    }

    @Override
    public Set<String> getPropertyKeys() {
        return properties.keySet();
    }

    @Override
    public <T> T removeProperty(String key) {
        Object object = properties.remove(key);
        return TypeUtils.<T>convertInstanceOfObject(object);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public static String getElementID(Map<String, Object> properties) {
        return getElementID(properties, "");
    }

    public static String getElementID(Map<String, Object> properties, String defaultValue) {
        String elementID = (String) properties.get("entity_id_s");
        if (null == elementID || elementID.equals("")) {
            if (null == defaultValue || defaultValue.equals("")) {
                // With no "entity_id_s" and no default, a new random id is made on each call, so
                // repeated calls differ.
                elementID = UUID.randomUUID().toString();
            } else {
                elementID = defaultValue;
            }
        }
        return elementID;
    }

    /**
     * @return The hash code of the properties map
     */
    @Override
    public final int hashCode() {
        // Depends only on properties; equals also compares ids, so equal elements still share a
        // hash code.
        return this.properties.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || object.getClass() != this.getClass()) return false;

        SolrElement other = (SolrElement) object;
        if (this.id == null ? other.id != null : !this.id.equals(other.id)) return false;
        Set<String> otherPropertyKeys = other.getPropertyKeys();
        if (this.properties.keySet().size() != otherPropertyKeys.size()) {
            return false;
        }
        for (String key : this.properties.keySet()) {
            Object value = this.getProperty(key);
            Object otherValue = other.getProperty(key);
            // A null property value throws NullPointerException here.
            if (!value.equals(otherValue)) {
                return false;
            }
        }
        return true;

    }

    @Override
    public String toString() {
        return "Element: ID: " + this.id + " Properties: " + properties;
    }


}
