package com.ixsadex.apollo.common.models;

import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * One search, as written to the search logs: the collection, query, Solr's QTime, the total time
 * (ms), the number of documents found, the HTTP method, the time (a Solr date or "NOW") and the
 * request parameters.
 */
public class SearchLogEvent {
  /**
   * Every new event gets a fresh random id unless one is set afterwards.
   */
  public String id = UUID.randomUUID().toString();
  public String collection;
  public String q;
  public long qtime;
  public long totaltime;
  public long numdocs;
  public String httpMethod;
  public String timestamp;
  /**
   * A parameter can carry several values, e.g. repeated fq.
   */
  public MultivaluedMap<String, String> params;

  @Override
  public String toString() {
    return "SearchLogEvent[id=" + id + ", collection=" + collection + ", q=" + q + ", qtime=" + qtime
        + ", totaltime=" + totaltime + ", numdocs=" + numdocs + ", httpMethod=" + httpMethod
        + ", timestamp=" + timestamp + ", params=" + params + "]";
  }
}
