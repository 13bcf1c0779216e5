package com.ixsadex.apollo.common.reports;

/**
 * One bucket of a report: a facet value, the number of documents in it, their share of all the
 * documents the report looked at (null when there were none) and the token that fetches them.
 */
public class Bucket {
  public String value;
  public long count;
  /**
   * A Float rather than a float so that null can stand for a report that looked at no documents.
   */
  public Float percentage;
  public String token;

  public Bucket() {
  }

  public Bucket(String value, long count, Float percentage, String token) {
    this.value = value;
    this.count = count;
    this.percentage = percentage;
    this.token = token;
  }

  @Override
  public String toString() {
    return "Bucket [value=" + value + ", count=" + count + ", percentage=" + percentage + ", token=" + token + "]";
  }
}
