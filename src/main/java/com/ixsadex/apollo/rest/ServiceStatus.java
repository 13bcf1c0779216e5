package com.ixsadex.apollo.rest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The status of a service as its "status" endpoint reports it: its name, whether it has started,
 * and any further properties the service adds (e.g. {"leader": true}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceStatus {
  /**
   * Unknown JSON fields are ignored on read, so a status with newer fields still parses.
   */
  public String name;
  public boolean started;
  /**
   * Insertion order is kept, so properties are written in the order they were added.
   */
  public Map<String, Object> additionalProperties = new LinkedHashMap<>();

  public ServiceStatus() {
  }

  /**
   * A null additionalProperties leaves the map empty; the given map is copied.
   */
  public ServiceStatus(String name, boolean started, Map<String, Object> additionalProperties) {
    this.name = name;
    this.started = started;
    if (additionalProperties != null) {
      this.additionalProperties.putAll(additionalProperties);
    }
  }

  @Override
  public String toString() {
    return "ServiceStatus [name=" + name + ", started=" + started + ", additionalProperties=" + additionalProperties + "]";
  }

  /**
   * The statuses answered by one status request, written as a JSON array.
   */
  public static class ServiceStatusSet extends LinkedHashSet<ServiceStatus> {
    private static final long serialVersionUID = 1L;

    public ServiceStatusSet() {
    }

    public ServiceStatusSet(Collection<ServiceStatus> statuses) {
      super(statuses);
    }
  }
}
