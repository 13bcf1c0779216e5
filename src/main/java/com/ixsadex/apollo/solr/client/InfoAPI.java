/*
 * Reads one node's system information: getSystemInfo GETs admin/info/system as JSON and maps it
 * onto the nested classes below, which mirror the answer's lucene, jvm.memory.raw and system
 * sections and skip any property they don't declare. After parsing, baseUrl is overwritten with
 * this client's URL.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.Utils;
import com.sun.jersey.api.client.Client;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Solr's system info handler (/admin/info/system) on one node.
 */
public class InfoAPI {
  private final Client client;
  private final Timer timer;
  private final String baseUrl;

  public InfoAPI(Client client, MetricRegistry metrics, String baseUrl) {
    this.client = client;
    this.timer = metrics.timer(MetricRegistry.name(InfoAPI.class, "requests"));
    this.baseUrl = baseUrl;
  }

  public SystemInfo getSystemInfo() throws SolrAPIException, IOException {
    String body = Utils.get(client, timer, Utils.url(baseUrl, "admin/info/system", "wt", "json"));
    SystemInfo info = Utils.MAPPER.readValue(body, SystemInfo.class);
    info.baseUrl = baseUrl;
    return info;
  }

  /**
   * The node's Solr version, JVM memory and host figures; baseUrl is the node that answered.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SystemInfo {
    public String baseUrl;
    /**
     * The lucene section is where solr-spec-version is read from.
     */
    @JsonProperty("lucene")
    public Version version;
    @JsonProperty("jvm")
    public JvmInfo jvminfo;
    @JsonProperty("system")
    public HostInfo hostInfo;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Version {
    @JsonProperty("solr-spec-version")
    public String solrSpecVersion;

    /**
     * Compares the leading numbers of the spec version, e.g. "8.11.4" or "4.10.3-SNAPSHOT", with
     * major.minor.bugfix.
     */
    public boolean isSolrVersionAtLeast(int major, int minor, int bugfix) {
      int[] wanted = {major, minor, bugfix};
      // Splitting on runs of non-digits turns "4.10.3-SNAPSHOT" into 4, 10 and 3; Java drops the
      // trailing empty part.
      String[] parts = solrSpecVersion.split("[^0-9]+");
      for (int i = 0; i < wanted.length; i++) {
        // A missing or empty part counts as 0, so "8" compares as 8.0.0.
        int part = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
        if (part != wanted[i]) {
          // The first differing part decides: 8.11.4 against 8.2.0 matches on 8, then 11 > 2 gives
          // true.
          return part > wanted[i];
        }
      }
      // All three parts equal: the exact version counts as at least.
      return true;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JvmInfo {
    @JsonProperty("memory")
    public MemoryInfo memoryInfo;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class MemoryInfo {
    public RawMemoryInfo raw;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RawMemoryInfo {
    /**
     * Boxed types leave a value the answer lacks as null rather than 0.
     */
    public Long free;
    public Long total;
    public Long max;
    public Long used;
    /**
     * The JSON key "used%" is no legal Java name, hence the explicit mapping.
     */
    @JsonProperty("used%")
    public Double usedPct;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class HostInfo {
    public Double systemLoadAverage;
    public Long committedVirtualMemorySize;
    public Long freePhysicalMemorySize;
    public Long freeSwapSpaceSize;
    public Long processCpuTime;
    public Long totalPhysicalMemorySize;
    public Long totalSwapSpaceSize;
    public Long openFileDescriptorCount;
    public Long maxFileDescriptorCount;
  }
}
