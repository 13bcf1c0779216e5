package com.ixsadex.apollo.common.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A file or directory of a Solr configset kept in ZooKeeper. parent is the directory path relative
 * to the configset root ("" for its top level); value holds a file's content when it was asked
 * for; type marks files the schema uses as synonyms or stopwords lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrZkConfigNode implements Comparable<SolrZkConfigNode> {

  public enum ConfigType {
    SYNONYMS, STOPWORDS
  }

  public String name;
  public String parent;
  public int version;
  public boolean isDir;
  public ConfigType type;
  public byte[] value;
  public List<SolrZkConfigNode> children;

  /**
   * By name.
   */
  @Override
  public int compareTo(SolrZkConfigNode o) {
    // Both names must be non-null. String order is case-sensitive, so "Z.txt" sorts before
    // "a.txt".
    return name.compareTo(o.name);
  }
}
