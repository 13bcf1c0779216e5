package com.ixsadex.apollo.common.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Solr installation collections live in. For a SolrCloud cluster the connect string is the
 * ZooKeeper connect string of Solr (with its chroot, if any); for a standalone Solr it is the base
 * URL, e.g. http://127.0.0.1:8983/solr.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchCluster implements Serializable {
  private static final long serialVersionUID = 1L;

  public String id;
  public String name;
  public String connectString;
  /**
   * JSON without "cloud" is taken as SolrCloud, so a standalone Solr must set it to false.
   */
  public boolean cloud = true;

  /**
   * Used when the public fields are filled in one by one, e.g. from JSON.
   */
  public SearchCluster() {
  }

  public SearchCluster(String id, String name, String connectString, boolean cloud) {
    this.id = id;
    this.name = name;
    this.connectString = connectString;
    this.cloud = cloud;
  }

  public String getId() {
    return id;
  }

  public String getConnectString() {
    return connectString;
  }

  public boolean isCloud() {
    return cloud;
  }

  @Override
  public String toString() {
    return "SearchCluster [id=" + id + ", name=" + name + ", connectString=" + connectString + ", cloud=" + cloud + "]";
  }
}
