package com.ixsadex.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Where a data source's job got to: parameters its fetcher sets while it runs and reads back at the
 * next run, and the time they were last set (epoch ms).
 */
public class Checkpoint {

  /**
   * Never null: setParams turns null into an empty map.
   */
  private Map<String, Object> params;
  /**
   * 0 until setTime is called; setParams does not change it.
   */
  private long time;

  @JsonCreator
  public Checkpoint(@JsonProperty("params") Map<String, Object> params) {
    // Goes through setParams, so the checkpoint never shares the caller's map.
    setParams(params);
  }

  /**
   * The live map.
   */
  @JsonProperty("params")
  public Map<String, Object> getParams() {
    return params;
  }

  /**
   * Replaces the parameters with a copy of the given ones; null leaves none.
   */
  public void setParams(Map<String, Object> params) {
    this.params = params != null ? new HashMap<>(params) : new HashMap<String, Object>();
  }

  @JsonProperty("time")
  public long getTime() {
    return time;
  }

  @JsonProperty("time")
  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public String toString() {
    return "Checkpoint[time=" + time + ", params=" + params + "]";
  }
}
