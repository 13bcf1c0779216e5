package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.Utils;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.type.TypeReference;

/**
 * Solr's Luke request handler (/admin/luke) on one node: the fields present in a core's index.
 */
public class LukeAPI {
  private final Client client;
  private final Timer timer;
  private final String baseUrl;

  public LukeAPI(Client client, MetricRegistry metrics, String baseUrl) {
    this.client = client;
    // This timer is shared with every LukeAPI on the same registry.
    this.timer = metrics.timer(MetricRegistry.name(LukeAPI.class, "requests"));
    this.baseUrl = baseUrl;
  }

  /**
   * The fields of the core's index by name; numTerms=0 leaves out the top terms.
   */
  public Map<String, FieldInfo> getIndexFields(String core) throws SolrAPIException, IOException {
    String url = Utils.url(baseUrl, core + "/admin/luke", "wt", "json", "numTerms", "0");
    JsonNode res = Utils.MAPPER.readTree(Utils.get(client, timer, url));
    // Only the "fields" section is kept; the rest of Luke's answer is dropped.
    return Utils.MAPPER.convertValue(res.get("fields"), new TypeReference<Map<String, FieldInfo>>() {});
  }

  /**
   * One index field: its type, the dynamic field pattern it comes from (if any) and the number of
   * documents that have it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FieldInfo {
    public String type;
    public String dynamicBase;
    /**
     * A field without a docs count reads as 0.
     */
    public int docs;
  }
}
