package com.ixsadex.apollo.common.models;

import com.google.common.base.Optional;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A collection: the platform's view of a Solr collection, kept in ZooKeeper. solrParams.name is the
 * name of the Solr collection behind it; features holds the per-collection feature settings by
 * feature name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Collection {

  /**
   * DATA is a user's collection; the others are the companion collections the platform creates.
   */
  public enum CollectionType {
    DATA, LOGS, SIGNALS, SEARCHLOGS
  }

  public String id;
  public Date createdAt;
  public String searchClusterId;
  /**
   * A boxed Integer so an absent value stays null. The full constructor always sets it.
   */
  public Integer commitWithin;
  public SolrParams solrParams;
  /**
   * DATA unless set, including when the JSON has no type.
   */
  public CollectionType type = CollectionType.DATA;
  /**
   * A LinkedHashMap keeps features in insertion order. JSON can still set it to null, which
   * getFeature and setFeature allow for.
   */
  public Map<String, Feature> features = new LinkedHashMap<>();
  private String relatedCollectionId;

  public Collection() {
  }

  /**
   * A null solrParams gets Solr parameters naming a Solr collection after the id.
   */
  public Collection(String id, Date createdAt, String searchClusterId, int commitWithin, SolrParams solrParams) {
    this.id = id;
    this.createdAt = createdAt;
    this.searchClusterId = searchClusterId;
    this.commitWithin = commitWithin;
    // Example: new Collection("docs", ..., null) gets a Solr collection named "docs" with default
    // shards and replicas.
    this.solrParams = solrParams != null ? solrParams : new SolrParams(id);
  }

  /**
   * The collection a companion collection (signals, search logs) belongs to.
   */
  public String getRelatedCollectionId() {
    return relatedCollectionId;
  }

  public void setRelatedCollectionId(String relatedCollectionId) {
    this.relatedCollectionId = relatedCollectionId;
  }

  public Optional<Feature> getFeature(String name) {
    // Absent both for an unknown name and when features is null.
    return Optional.fromNullable(features == null ? null : features.get(name));
  }

  public void setFeature(String name, Feature feature) {
    if (features == null) {
      features = new LinkedHashMap<>();
    }
    // Replaces any feature already set under the name.
    features.put(name, feature);
  }

  @Override
  public String toString() {
    return "Collection [id=" + id + ", type=" + type + ", searchClusterId=" + searchClusterId
        + ", solrParams=" + solrParams + ", relatedCollectionId=" + relatedCollectionId + "]";
  }

  /**
   * How the Solr collection is named and laid out; null counts mean the cluster's defaults.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrParams {
    public String name;
    public Integer numShards;
    /**
     * Null means the cluster default, like numShards.
     */
    public Integer replicationFactor;

    public SolrParams() {
    }

    public SolrParams(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return "SolrParams [name=" + name + ", numShards=" + numShards + ", replicationFactor=" + replicationFactor + "]";
    }
  }
}
