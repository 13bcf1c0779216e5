package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.type.TypeReference;

/**
 * Holds metadata about a given pipeline invocation, such as the pipeline id, metrics to be used and any stage-specific
 * properties that need to be set.  Scoped children can be created such that they can write properties to be used and
 * then go away.
 **/
public class PipelineContext {
  public static final String COLLECTION_PROPERTY = "collection";
  /**
   * The HTTP method of the incoming request.
   */
  public static final String HTTP_METHOD = "httpMethod";
  public static final String ASYNC = "async";
  public static final String REQUEST_HANDLER = "requestHandler";
  public static final String EXCLUDE_EXTENSIONS = "exclude_extensions";
  public static final String SIMULATE = "simulate";
  /**
   * An {@link Integer} representing the current index position in the stages for the current pipeline
   */
  public static final String STAGE_INDEX = "stageIndex";

  /**
   * The solr request params.  See {@link SolrParams}
   */
  public static final String REQUEST_PARAMS = "solrParams";
  /**
   * The name of a {@link ResponseTransformer} that should be used to transform the response.
   */
  public static final String RESPONSE_TRANSFORMER = "responseTransformer";

  /**
   * Boolean flag indicating that the request is to an events pipeline and not a user pipeline
   */
  public static final String EVENTS_PIPELINE = "eventsPipeline";

  /**
   * The collection that events should be written to.
   */
  public static final String EVENTS_COLLECTION = "eventsCollection";

  /**
   * A chain of the event types being returned from the events service.
   */
  public static final String EVENT_TYPES = "eventTypes";

  /**
   * An instance of {@link AuthorizationContext}
   */
  public static final String AUTHZ_CONTEXT = "authorizationContext";


  private final Optional<String> pipelineId;
  private final Optional<PipelineContext> parentContext;
  /**
   * Backed by a ConcurrentHashMap, which rejects null keys and values; setProperty filters nulls,
   * but setProperties does not.
   */
  private final Map<String, Object> properties = new ConcurrentHashMap<>();
  private final MetricRegistry metrics;
  private final EventBus bus;

  public PipelineContext() {
    this(null, null, new MetricRegistry(), null);
  }

  public PipelineContext(EventBus bus) {
    this(null, null, new MetricRegistry(), bus);
  }


  public PipelineContext(String pipelineId) {
    this(pipelineId, null, new MetricRegistry(), null);
  }

  /**
   * A null parent makes this a root context. A null bus is replaced with a fresh EventBus, so bus
   * is never null.
   */
  private PipelineContext(String pipelineId, PipelineContext parent, MetricRegistry metrics, EventBus bus) {
    this.pipelineId = Optional.fromNullable(pipelineId);
    this.parentContext = Optional.fromNullable(parent);
    this.metrics = metrics;
    if (bus != null) {
      this.bus = bus;
    } else {
      this.bus = new EventBus();
    }
  }

  public void registerEventHandler(Object handler) {
    bus.register(handler);
  }

  public void unregisterEventHandler(Object handler) {
    bus.unregister(handler);
  }

  public void postEvent(Object event) {
    bus.post(event);
  }


  /**
   * Creates a new scoped {@link PipelineContext} whose parent is this instance, sharing its metrics and event bus.
   * @return the new context
   */
  public PipelineContext newScopedContext() {
    // The child keeps the same pipeline id, metrics registry and event bus, so metrics and events
    // recorded in a child are visible to the parent and siblings.
    return new PipelineContext(pipelineId.orNull(), this, metrics, bus);
  }

  public MetricRegistry getMetrics() {
    return metrics;
  }

  public Optional<String> getPipelineId() {
    return pipelineId;
  }

  /**
   * Returns the properties for this context + any parent properties.  This will NOT allow writing properties to
   * this instance from child contexts.  To write properties to the current stage that will persist to the pipeline,
   * see {@link #setSharedProperty(String, Object)}
   *
   * @return The properties
   */
  public Map<String, Object> getProperties() {
    // Builds a new HashMap on each call, walking the whole parent chain. Local values override
    // parent values with the same key, and edits to the result never reach any context.
    Map<String, Object> props = new HashMap<>();
    if (this.parentContext.isPresent()) {
      props.putAll(parentContext.get().getProperties());
    }
    props.putAll(properties);
    return props;
  }

  public Object removeProperty(String key) {
    // Removes only from this context; a parent's value under the same key stays and will then be
    // seen by getProperty.
    return this.properties.remove(key);
  }

  /**
   * The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
   * assignment, not here.
   */
  public <T> T removeProperty(String key, T def) {
    Object val = removeProperty(key);
    if (val == null) {
      return def;
    }
    return (T) val;
  }

  /**
   * Checks only this context, unlike getProperty, so it can return false for a key that
   * getProperty resolves from a parent.
   */
  public boolean hasProperty(String key) {
    return properties.containsKey(key);
  }

  public <T> T getProperty(String name) {
    Object value = properties.get(name);
    // Falls back to the parent chain only when this context has no value; the nearest context
    // holding the key wins.
    if (value == null && parentContext.isPresent()) {
      value = parentContext.get().getProperty(name);
    }
    return (T) value;
  }

  public <T> T getProperty(String name, T def) {
    Object val = getProperty(name);
    if (val == null) {
      return def;
    }
    return (T) val;
  }

  /**
   * Get the return property as the {@link Class} passed in.
   *
   * @param name The name of the property to retrieve.
   * @param clazz The expected type.
   * @param <T>
   * @return The property or null if absent
   */
  public <T> T getProperty(String name, Class<T> clazz) {
    Object obj = getProperty(name);
    return (T) obj;
  }

  /**
   * Get the property as the generic type passed in.  If the class type cannot be cast to, then a {@link ClassCastException}
   * will be thrown.
   *
   * @param name The name of the property to retrieve.
   * @param type  The expected type.
   * @param <T>
   * @return The property or null if absent
   */
  public <T> T getProperty(String name, TypeReference<T> type) {
    Object obj = getProperty(name);
    // Only the raw class is checked. For TypeReference<List<String>> any List passes, and the
    // element types are never verified.
    return castFromTypeReference(obj, type);
  }

  /**
   * Get the property as the {@link java.lang.Class} passed in or the default if absent.
   *
   * @param name The name of the property to retrieve
   * @param def The default value.
   * @param clazz The {@link java.lang.Class} to return.
   * @param <T>
   * @return The property value or the default value.
   */
  public <T> T getProperty(String name, T def, Class<T> clazz) {
    Object obj = getProperty(name, def);
    return (T) obj;
  }

  /**
   * Get the property as the generic type passed in or the default if absent.
   *
   * @param name The name of the property to retrieve
   * @param def The default value.
   * @param type The expected type.
   * @param <T>
   * @return The property value or the default value.
   */
  public <T> T getProperty(String name, T def, TypeReference<T> type) {
    Object obj = getProperty(name, def);
    return castFromTypeReference(obj, type);
  }

  /**
   * Uses the raw type for parameterized types because only a Class can perform cast. Class.cast
   * accepts null, so an absent property comes back as null.
   */
  protected <T> T castFromTypeReference(Object obj, TypeReference<T> type) {
    Type realType = type.getType();
    if (realType instanceof ParameterizedType) {
      return (T) ((Class)((ParameterizedType) realType).getRawType()).cast(obj);
    }
    return (T) ((Class)type.getType()).cast(obj);
  }

  /**
   * Sets a property on this context.  Null keys or values are ignored.
   *
   * @param key
   * @param value
   */
  public void setProperty(String key, Object value) {
    if (key != null && value != null) {
      properties.put(key, value);
    }

  }

  public void setProperties(Map<String, Object> props) {
    // Unlike setProperty, nulls are not filtered; a null key or value throws NullPointerException
    // from the ConcurrentHashMap, and a null map also throws.
    properties.putAll(props);
  }

  /**
   * Set a property on the parent context, or on this context if it has no parent.
   *
   * @param key
   * @param value
   */
  public void setSharedProperty(String key, Object value) {
    // Writes go up only one level, so a grandchild writes into its direct parent and not into the
    // root.
    if (parentContext.isPresent()) {
      parentContext.get().setProperty(key, value);
    } else {
      setProperty(key, value);
    }
  }

  @Override
  public String toString() {
    return "PipelineContext [pipelineId=" + pipelineId + ", properties=" + properties + ", parentContext=" + parentContext + ", metrics=" + metrics
            + "]";
  }


}
