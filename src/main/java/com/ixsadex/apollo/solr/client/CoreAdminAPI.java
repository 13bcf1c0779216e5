/*
 * Talks to the CoreAdmin handler of one Solr node: each method builds a wt=json URL with Utils.url
 * and fetches it with Utils.get, which times the call and turns a non-2xx status into
 * SolrAPIException. The private status helper issues action=STATUS and parses the body as a tree
 * for the three read methods, while reloadCore sends RELOAD and drops the body.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.Utils;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Solr's CoreAdmin API (/admin/cores) on one node.
 */
public class CoreAdminAPI {
  private final Client client;
  private final Timer timer;
  private final String baseUrl;

  public CoreAdminAPI(Client client, MetricRegistry metrics, String baseUrl) {
    this.client = client;
    // MetricRegistry returns the same timer for the same name, so every CoreAdminAPI on this
    // registry feeds one "requests" timer.
    this.timer = metrics.timer(MetricRegistry.name(CoreAdminAPI.class, "requests"));
    this.baseUrl = baseUrl;
  }

  /**
   * The core's status; its index is null when the node has no such core.
   */
  public SolrCoreStatus getCoreStatus(String core) throws SolrAPIException, IOException {
    // The status object holds one entry per requested core name; when that entry is absent the
    // method returns null instead of failing.
    JsonNode status = status("core", core).get("status").get(core);
    return status == null ? null : Utils.MAPPER.readValue(status, SolrCoreStatus.class);
  }

  /**
   * The names of the node's loaded cores.
   */
  public Set<String> listCores() throws SolrAPIException, IOException {
    Set<String> res = new LinkedHashSet<>();
    // indexInfo=false asks for the core list without index details; only the names under status
    // are kept, in the answer's order.
    Iterator<String> names = status("indexInfo", "false").get("status").getFieldNames();
    while (names.hasNext()) {
      res.add(names.next());
    }
    return res;
  }

  /**
   * The cores that failed to load or reload on this node, with the error of each.
   */
  public Map<String, String> getInitFailures() throws SolrAPIException, IOException {
    Map<String, String> res = new LinkedHashMap<>();
    JsonNode failures = status("indexInfo", "false").get("initFailures");
    Iterator<Map.Entry<String, JsonNode>> it = failures.getFields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> failure = it.next();
      // A failure given as a JSON object rather than a string is kept as its JSON text.
      res.put(failure.getKey(), failure.getValue().isTextual() ? failure.getValue().getTextValue() : failure.getValue().toString());
    }
    return res;
  }

  public void reloadCore(String core) throws SolrAPIException {
    Utils.get(client, timer, Utils.url(baseUrl, "admin/cores", "wt", "json", "action", "RELOAD", "core", core));
  }

  private JsonNode status(String param, String value) throws SolrAPIException, IOException {
    String url = Utils.url(baseUrl, "admin/cores", "wt", "json", "action", "STATUS", param, value);
    return Utils.MAPPER.readTree(Utils.get(client, timer, url));
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrCoreStatus {
    public String name;
    public IndexStatus index;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class IndexStatus {
    public long numDocs;
    public long sizeInBytes;
    public Date lastModified;
  }
}
