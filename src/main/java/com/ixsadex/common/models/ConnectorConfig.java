/*
 * Holds one connector's settings and converts them to and from JSON with the Jackson 1.x
 * ObjectMapper: class names as strings, a database config map, string lists, and environment and
 * type maps. Each collection field is created once, and its setter clears it and copies the
 * argument into it, so the getter returns the same live instance across set calls and a null
 * argument leaves it empty. The JSON helpers return null on null input or on any Jackson failure,
 * and only the stream readers log a warning. The connector loader stays out of JSON through
 * @JsonIgnore on its accessors.
 */
package com.ixsadex.common.models;

import com.ixsadex.connectors.ConnectorLoader;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson-serializable connector configuration. Note reference
 * to connectorLoader is ignored by jackson.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorConfig {

  private static final Logger LOG = LoggerFactory
      .getLogger(ConnectorConfig.class);

  private String name;

  private String connectorClass;
  private String jobClass;
  private String fetcherClass;
  private String resManagerClass;

  /**
   * Created here so the setters can clear and fill it without a null check; no shown code assigns
   * it again.
   */
  private Map<String, Object> dbConfig = new HashMap<>();

  private List<String> listeners = new ArrayList<String>();
  private List<String> excludes = new ArrayList<String>();
  private List<String> depends = new ArrayList<String>();
  private List<String> natives = new ArrayList<String>();
  private Map<String,String> environment = new HashMap<>();

  private Map<String,String> types = new HashMap<String,String>();

  /**
   * Marked transient, so it is left out of Java serialization as well as JSON.
   */
  private transient ConnectorLoader connectorLoader;

  /**
   * Leaves the job, fetcher and resource manager class names null, and every collection empty.
   */
  public ConnectorConfig(String name, String connectorClass) {
    this.name = name;
    this.connectorClass = connectorClass;
  }

  /**
   * Jackson builds instances through this constructor, matching each JSON property to the
   * parameter with the same name; a property missing from the JSON arrives as null, and unknown
   * properties are dropped by ignoreUnknown.
   */
  @JsonCreator
  public ConnectorConfig(@JsonProperty("name") String name,
                         @JsonProperty("connectorClass") String connectorClass,
                         @JsonProperty("jobClass") String jobClass,
                         @JsonProperty("fetcherClass") String fetcherClass,
                         @JsonProperty("dbConfig") Map<String, Object> dbConfig,
                         @JsonProperty("resManagerClass") String resManagerClass,
                         @JsonProperty("listeners") List<String> listeners,
                         @JsonProperty("excludes") List<String> excludes,
                         @JsonProperty("depends") List<String> depends,
                         @JsonProperty("natives") List<String> natives,
                         @JsonProperty("environment") Map<String,String> environment,
                         @JsonProperty("types") Map<String, String> types) {
    super();
    this.name = name;
    this.connectorClass = connectorClass;
    this.jobClass = jobClass;
    this.fetcherClass = fetcherClass;
    this.resManagerClass = resManagerClass;
    // Field initializers have already run at this point, so the setters copy into non-null
    // collections, and a null argument leaves an empty collection rather than a null field.
    this.setListeners(listeners);
    this.setDbConfig(dbConfig);
    this.setExcludes(excludes);
    this.setDepends(depends);
    this.setNatives(natives);
    this.setEnvironment(environment);
    this.setTypes(types);
  }

  public String getName() {
    return this.name;
  }

  public void setName(String id) {
    this.name = id;
  }

  public String getConnectorClass() {
    return connectorClass;
  }

  public void setConnectorClass(String connectorClass) {
    this.connectorClass = connectorClass;
  }

  public String getJobClass() {
    return jobClass;
  }

  public void setJobClass(String jobClass) {
    this.jobClass = jobClass;
  }

  public String getFetcherClass() {
    return fetcherClass;
  }

  public void setFetcherClass(String fetcherClass) {
    this.fetcherClass = fetcherClass;
  }

  public Map<String,String> getTypes() {
    return types;
  }

  /**
   * Clears before copying, so this call replaces the whole mapping rather than merging; for
   * example, setting {a=X} and then {b=Y} leaves only b.
   */
  public void setTypes(Map<String,String> types) {
    this.types.clear();
    if(types != null)
      this.types.putAll(types);
  }

  /**
   * Adds one mapping to the existing map; a second call with the same type key overwrites the
   * earlier class.
   */
  public void addType(String type, String typeClass){
    types.put(type, typeClass);
  }

  public List<String> getExcludes() {
    return excludes;
  }

  public void setExcludes(List<String> excludes) {
    this.excludes.clear();
    if(excludes != null)
      this.excludes.addAll(excludes);
  }

  public List<String> getNatives() {
    return natives;
  }

  public void setNatives(List<String> natives) {
    this.natives.clear();
    if(natives != null)
      this.natives.addAll(natives);
  }

  /**
   * Any exception during writing is swallowed and produces null without logging, so a null result
   * cannot tell a failure apart from other cases.
   */
  public static String toJSON(ConnectorConfig cfg) {
    ObjectMapper mapper = new ObjectMapper();
    StringWriter sw = new StringWriter();
    try {
      mapper.writeValue(sw, cfg);
    } catch (Exception e) {
      return null;
    }
    return sw.toString();
  }

  /**
   * Null input and malformed JSON both produce null, and unlike the stream overload this one logs
   * nothing.
   */
  public static ConnectorConfig fromJSON(String json) {
    if (json == null) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConnectorConfig.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Naming a concrete subclass fixes the element type despite generic erasure, so Jackson binds
   * each array element as a ConnectorConfig rather than as a generic map.
   */
  private static class ConfigList extends ArrayList<ConnectorConfig> {
    private static final long serialVersionUID = -6930271541020380389L;
  }

  /**
   * Expects a JSON array of config objects; if any element fails to bind, the whole call returns
   * null, with no partial list.
   */
  public static List<ConnectorConfig> listFromJSON(InputStream json) {
    if (json == null) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConfigList.class);
    } catch (Exception e) {
      LOG.warn("Invalid config json:, " + e.toString());
      return null;
    }
  }

  /**
   * Same binding as the String overload, but reads from the stream and logs the exception text
   * before returning null.
   */
  public static ConnectorConfig fromJSON(InputStream json) {
    if (json == null) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConnectorConfig.class);
    } catch (Exception e) {
      LOG.warn("Invalid config json:, " + e.toString());
      return null;
    }
  }

  public List<String> getDepends() {
    return depends;
  }

  public void setDepends(List<String> depends) {
    this.depends.clear();
    if(depends != null)
      this.depends.addAll(depends);
  }

  public Map<String, String> getEnvironment () {
    return environment;
  }

  public void setEnvironment(Map<String,String> environment) {
    this.environment.clear();
    if(environment != null)
      this.environment.putAll(environment);
  }

  public String getResManagerClass() {
    return resManagerClass;
  }

  public void setResManagerClass(String resManagerClass) {
    this.resManagerClass = resManagerClass;
  }

  /**
   * Both loader accessors are ignored so Jackson neither writes the loader nor expects it in
   * input.
   */
  @JsonIgnore
  public void setConnectorLoader(ConnectorLoader connectorLoader) {
    this.connectorLoader = connectorLoader;
  }

  @JsonIgnore
  public ConnectorLoader getConnectorLoader() {
    return connectorLoader;
  }

  public Map<String, Object> getDbConfig() {
    return this.dbConfig;
  }

  /**
   * Copies entries into the field's own map; later changes to the caller's map do not reach this
   * config.
   */
  public void setDbConfig(Map<String, Object> dbConfig) {
    this.dbConfig.clear();
    if (dbConfig != null) {
      this.dbConfig.putAll(dbConfig);
    }
  }

  public List<String> getListeners() {
    return listeners;
  }

  public void setListeners(List<String> listeners) {
    this.listeners.clear();
    if (listeners != null) {
      this.listeners.addAll(listeners);
    }
  }

  /**
   * Lists every field except the connector loader, with collections printed through their own
   * toString.
   */
  @Override
  public String toString() {
    return "ConnectorConfig [name=" + name + ", connectorClass="
        + connectorClass + ", jobClass=" + jobClass + ", fetcherClass="
        + fetcherClass + ", resManagerClass=" + resManagerClass + ", dbConfig="
        + dbConfig + ", listeners=" + listeners + ", excludes=" + excludes
        + ", depends=" + depends + ", natives=" + natives + ", environment="
        + environment + ", types=" + types + "]";
  }

}
