package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What became of messages: receipts of the sent ones by message id (what the service answered),
 * the scheduled ones with their schedules, the removed ones, whether sending was slowed by the
 * rate limit, and an error code (0: none) with its message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResponse {
  /**
   * Keeps receipts in the order they were put; a second receipt for the same id replaces the
   * first.
   */
  @JsonProperty("receipts")
  private Map<String, Object> receipts = new LinkedHashMap<>();
  @JsonProperty("scheduled")
  private Map<String, Map<String, Object>> scheduled = new LinkedHashMap<>();
  @JsonProperty("removed")
  private List<String> removed = new ArrayList<>();
  /**
   * Reaches JSON only through this field annotation; there is no getter.
   */
  @JsonProperty("rateLimited")
  private boolean rateLimited;
  @JsonProperty("errorCode")
  private int errorCode;
  @JsonProperty("errorMessage")
  private String errorMessage;
  @JsonIgnore
  private Throwable errorThrowable;

  public Map<String, Object> getReceipts() {
    return receipts;
  }

  /**
   * Records the receipt of one sent message.
   */
  public void put(String id, Object receipt) {
    receipts.put(id, receipt);
  }

  /**
   * Receipts whose ids are already present are overwritten.
   */
  public void add(Map<String, Object> receipts) {
    this.receipts.putAll(receipts);
  }

  public void scheduled(String id, Map<String, Object> schedule) {
    scheduled.put(id, schedule);
  }

  /**
   * Ids are appended as given, so the same id can appear twice.
   */
  public void removed(String id) {
    removed.add(id);
  }

  public void setRateLimited(boolean rateLimited) {
    this.rateLimited = rateLimited;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * The exception behind the error, on the side that caught it; not sent over REST.
   */
  @JsonIgnore
  public Throwable getErrorThrowable() {
    return errorThrowable;
  }
}
