package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Calls a service for each document and merges values of the reply into it. In the call's uri,
 * header and query parameter values and entity, ${name} stands for the document's first value of
 * field name (${id} for its id). Each mapping selects nodes of the reply with an XPath expression
 * (a JSON reply is read as XML under the root element "response") and adds their values to the
 * target field.
 */
@JsonTypeName("indexing-rpc")
@Annotations.Schema(type = "indexing-rpc", title = "Indexing RPC",
                    description = "Calls a service for each document and merges values from the reply into the document")
public class IndexingRPCConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Call", required = true,
                              description = "uri (service://, http(s)://, solr://), method, headers, queryParams and entity")
  private final CallParams params;

  @Annotations.SchemaProperty(title = "Mappings")
  private final List<CompiledMappingRule> mappings;

  @Annotations.SchemaProperty(title = "Debug", defaultValue = "false", hints = "advanced",
                              description = "Add the call, the reply and the reply as XML to the document")
  private final boolean debug;

  @JsonCreator
  public IndexingRPCConfig(@JsonProperty("id") String id,
                           @JsonProperty("params") CallParams params,
                           @JsonProperty("mappings") List<CompiledMappingRule> mappings,
                           @JsonProperty("debug") Boolean debug) {
    super(id);
    this.params = params;
    // A missing list becomes an empty one, so no values from the reply are merged into the
    // document.
    this.mappings = mappings != null ? mappings : Collections.<CompiledMappingRule>emptyList();
    // Absent means false: nothing about the call or reply is added to the document.
    this.debug = debug != null && debug;
  }

  @JsonProperty("params")
  public CallParams getParams() {
    return params;
  }

  @JsonProperty("mappings")
  public List<CompiledMappingRule> getMappings() {
    return mappings;
  }

  /**
   * The mappings with their compiled expressions; XPath expressions are not thread-safe, so users
   * hold the list's lock while evaluating them.
   */
  @JsonIgnore
  public List<CompiledMappingRule> getCompiledRules() {
    // Returns the same list object as getMappings, not a copy. Code that locks it and code that
    // iterates it share one instance.
    return mappings;
  }

  @JsonProperty("debug")
  public boolean isDebug() {
    return debug;
  }

  /**
   * One mapping: path is an XPath expression, compiled on construction. With xml the selected
   * nodes are added as XML text; otherwise their text, attributes ("@name" suffix) and child
   * elements ("." and the child's name) become fields named from target. With append the values
   * are added to those of the field; otherwise they replace them.
   */
  public static class CompiledMappingRule {

    @Annotations.SchemaProperty(title = "XPath", required = true)
    @JsonProperty("path")
    public final String path;

    @Annotations.SchemaProperty(title = "Target Field", required = true)
    @JsonProperty("target")
    public final String target;

    @Annotations.SchemaProperty(title = "As XML", defaultValue = "false")
    @JsonProperty("xml")
    public final boolean xml;

    @Annotations.SchemaProperty(title = "Append", defaultValue = "false")
    @JsonProperty("append")
    public final boolean append;

    /**
     * Not serialized; it is rebuilt from path whenever the config is read.
     */
    @JsonIgnore
    public final XPathExpression expr;

    @JsonCreator
    public CompiledMappingRule(@JsonProperty("path") String path,
                               @JsonProperty("target") String target,
                               @JsonProperty("xml") Boolean xml,
                               @JsonProperty("append") Boolean append) {
      this.path = path;
      this.target = target;
      this.xml = xml != null && xml;
      this.append = append != null && append;
      try {
        // Compiled once here, so a bad expression fails when the config is read rather than for
        // each document. A fresh factory and XPath are made per rule, since neither is
        // thread-safe.
        this.expr = XPathFactory.newInstance().newXPath().compile(path);
      } catch (XPathExpressionException e) {
        // The unchecked exception fails deserialization of the config, with the offending path in
        // the message.
        throw new IllegalArgumentException("Invalid XPath '" + path + "'", e);
      }
    }

    @Override
    public String toString() {
      // Produces, for example, "//item/@id -> ids (append)".
      return path + " -> " + target + (xml ? " (xml)" : "") + (append ? " (append)" : "");
    }
  }
}
