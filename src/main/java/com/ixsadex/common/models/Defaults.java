/*
 * Looks up a default by group and key, joined as "group.key". A value stored under that name in
 * the given bean wins; otherwise the built-in table supplies it. The typed getters convert
 * whatever is found, and INSTANCE, having no bean, serves only the built-in values.
 */
package com.ixsadex.common.models;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Default values of the connectors service, by group: the values of a stored "defaults" bean
 * (keys "group.key", e.g. "datasource.crawl_depth") over the built-in ones.
 */
public class Defaults {

  public enum Group {
    connectors, datasource
  }

  public static final Defaults INSTANCE = new Defaults(null);

  private static final Map<String, Object> BUILT_IN = ImmutableMap.<String, Object>builder()
      .put("connectors.field.data_source", "_lw_data_source_s")
      .put("datasource.crawl_depth", -1L)
      .put("datasource.bounds", DataSourceConstants.Bounds.tree.toString())
      .put("datasource.commit_on_finish", true)
      .put("datasource.verify_access", true)
      .build();

  private final ConfigBean bean;

  public Defaults(ConfigBean bean) {
    this.bean = bean;
  }

  private Object get(Group group, String key) {
    String name = group + "." + key;
    // With bean properties {"datasource.crawl_depth": 3}, crawl_depth in the datasource group
    // gives 3; a name found in neither map gives null.
    Object value = bean != null ? bean.getProperties().get(name) : null;
    return value != null ? value : BUILT_IN.get(name);
  }

  public String getString(Group group, String key) {
    return getString(group, key, null);
  }

  public String getString(Group group, String key, String def) {
    Object value = get(group, key);
    return value != null ? value.toString() : def;
  }

  public Long getLong(Group group, String key) {
    Object value = get(group, key);
    if (value == null) {
      return null;
    }
    // A Number is narrowed with longValue; anything else is parsed from its text, so non-numeric
    // text throws NumberFormatException.
    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
  }

  public Boolean getBoolean(Group group, String key) {
    Object value = get(group, key);
    if (value == null) {
      return null;
    }
    // Text counts as true only if it equals "true", ignoring case; any other text is false.
    return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
  }
}
