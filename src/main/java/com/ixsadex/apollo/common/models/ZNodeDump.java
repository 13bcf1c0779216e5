/*
 * Pairs the description of an export request with the root node it produced, and Jackson writes
 * and reads the pair under the names request and response. The request holds a timestamp and a
 * nested Params object with the host, start path, include and exclude path lists and the
 * encodeValues, recursive and ephemeral settings. Every field is final and set only through the
 * annotated constructors, which Jackson also uses for deserialization.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * A ZNodeDump represents the input parameters and output (result) for a ZooKeeper export operation, and serves
 * as a handy wrapper to include information describing the export operation (time, params..) with the actual result
 * (the znodes).
 */
public class ZNodeDump {

  private final ZNodeDumpRequest znodeExportRequest;
  private final ZNode zNode;

  @JsonCreator
  public ZNodeDump(@JsonProperty("request") ZNodeDumpRequest znodeExportRequest, @JsonProperty("response")  ZNode zNode) {
    this.znodeExportRequest = znodeExportRequest;
    this.zNode = zNode;
  }

  @JsonProperty("request")
  public ZNodeDumpRequest getZnodeExportRequest() {
    return znodeExportRequest;
  }

  @JsonProperty("response")
  public ZNode getzNode() {
    return zNode;
  }

  public static class ZNodeDumpRequest {
    private final DateTime timestamp;
    private final Params params;

    @JsonCreator
    public ZNodeDumpRequest(@JsonProperty("timestamp") DateTime timestamp, @JsonProperty("params") Params params) {
      this.timestamp = timestamp;
      this.params = params;
    }

    @JsonProperty("timestamp")
    public DateTime getTimestamp() {
      return timestamp;
    }

    @JsonProperty("params")
    public Params getParams() {
      return params;
    }

    public static class Params {
      private final String zkHost;
      private final String path;
      private final String encodeValues;
      /**
       * Boxed so that a property missing from the JSON stays null instead of defaulting to false.
       */
      private final Boolean recursive;
      private final List<String> includePaths;
      private final List<String> excludePaths;
      private final Boolean ephemeral;

      /**
       * Takes includePaths and excludePaths before recursive, an order that differs from the field
       * declarations; callers using this constructor directly must follow the parameter order.
       */
      @JsonCreator
      public Params(@JsonProperty("zkHost") String zkHost,
                    @JsonProperty("path") String path,
                    @JsonProperty("encodeValues") String encodeValues,
                    @JsonProperty("includePaths") List<String>includePaths,
                    @JsonProperty("excludePaths") List<String> excludePaths,
                    @JsonProperty("recursive") Boolean recursive,
                    @JsonProperty("ephemeral") Boolean ephemeral) {
        this.zkHost = zkHost;
        this.path = path;
        this.encodeValues = encodeValues;
        // The lists are stored as passed, without copying, so later changes by the caller show
        // through the getters.
        this.includePaths = includePaths;
        this.excludePaths = excludePaths;
        this.recursive = recursive;
        this.ephemeral = ephemeral;
      }

      @JsonProperty("zkHost")
      public String getZkHost() {
        return zkHost;
      }

      @JsonProperty("path")
      public String getPath() {
        return path;
      }

      @JsonProperty("encodeValues")
      public String getEncodeValues() {
        return encodeValues;
      }

      @JsonProperty("recursive")
      public Boolean getRecursive() {
        return recursive;
      }

      @JsonProperty("includePaths")
      public List<String> getIncludePaths() {
        return includePaths;
      }

      @JsonProperty("excludePaths")
      public List<String> getExcludePaths() {
        return excludePaths;
      }

      /**
       * The explicit property name keeps the JSON key as ephemeral even though the getter returns
       * a boxed Boolean under an is prefix.
       */
      @JsonProperty("ephemeral")
      public Boolean isEphemeral() {
        return ephemeral;
      }
    }
  }
}
