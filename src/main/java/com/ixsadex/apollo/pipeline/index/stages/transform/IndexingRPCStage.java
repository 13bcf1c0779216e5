/*
 * Enriches each pipeline document with data from a remote call. The stage config's call parameters
 * have their ${name} placeholders filled from the document, and the call is built and executed
 * through the injected CallFactory. The response entity is parsed into a W3C DOM according to its
 * MIME type, or through a JSON round trip for structured values. Compiled XPath rules then pick
 * nodes from that DOM and write their flattened values into document fields. Outcomes are reported
 * to the callback under status keys, and the document is written to the collector on success and
 * after each reported failure; in debug mode, intermediate params, responses and XML are also
 * stored in underscore-prefixed fields.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.IndexingRPCConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.util.DOMEventConsumer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Stage
public class IndexingRPCStage extends IndexStage<IndexingRPCConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(IndexingRPCStage.class);

  private CallFactory callFactory;
  private ObjectMapper mapper;
  /**
   * Shared StAXON reading config: JSON content is placed under a virtual root element named
   * response, so rule expressions address nodes below that element.
   */
  JsonXMLConfig config = new JsonXMLConfigBuilder().autoPrimitive(true).virtualRoot("response").autoArray(true).build();

  /**
   * These parser and transformer factories are shared by every call to mergeResult; the parser
   * settings are fixed once in the constructor.
   */
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  TransformerFactory tf = TransformerFactory.newInstance();

  @Inject
  public IndexingRPCStage(ObjectMapper mapper, CallFactory callFactory) {
    this.mapper = mapper;
    this.callFactory = callFactory;
    // Coalescing turns CDATA into plain text merged with adjacent text, so convertNode sees one
    // text value. Namespace awareness is needed because convertNode builds field names from
    // getLocalName and getPrefix.
    dbf.setCoalescing(true);
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // responses come from remote services, so external entities must not be resolved
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // A rejected feature is only logged, and construction still succeeds.
      LOG.warn("Unable to disable external XML entities", e);
    }
  }

  @Override
  public void process(PipelineDocument entity,
                      PipelineContext context,
                      IndexingRPCConfig stageConfig,
                      PipelineCollector<PipelineDocument> collector,
                      StageCallback<PipelineDocument> callback) throws Exception {
    CallParams params = stageConfig.getParams();
    if (stageConfig.isDebug()) {
      entity.addField("_rpc_initial_call_params_t", String.valueOf(params));
    }

    // Without a URI template no call can be built, so the document passes through with no change
    // beyond the debug fields.
    if (params == null || params.uri == null) {
      callback.report(entity, "invalid.call.params.ignored", this, context, stageConfig);
      if (stageConfig.isDebug()) {
        entity.addField("_rpc_final_call_params_t", "invalid.call.params.ignored");
      }
      collector.write(entity);
      return;
    }
    try {
      // expand substitutions
      CallParams localParams = createLocalCallParams(entity, params, stageConfig);
      // A null result means the URI referenced a field the document lacks, so the call is skipped
      // rather than sent with an incomplete URI.
      if (localParams == null) {
        callback.report(entity, "missing.uri.replacement.skipped", this, context, stageConfig);
        if (stageConfig.isDebug()) {
          entity.addField("_rpc_final_call_params_t", "missing.uri.replacement.skipped");
        }
        collector.write(entity);
        return;
      }
      if (stageConfig.isDebug()) {
        LOG.info("Call params: " + localParams);
        entity.addField("_rpc_final_call_params_t", localParams.toString());
      }
      Call call = callFactory.buildCall(localParams);
      // mergeResult reads this map for optional error, entity and mimeType entries.
      Map<String, Object> res = call.execute();
      callback.report(entity, "call.ok", this, context, stageConfig);
      if (stageConfig.isDebug()) {
        LOG.info("Call result: " + res);
        entity.addField("_rpc_response_t", res != null ? res.toString() : "(null)");
      }
      mergeResult(entity, res, context, stageConfig, collector, callback);
    } catch (Exception e) {
      // Any failure while building, executing or merging is reported as call.exception, and the
      // document is still passed on.
      callback.report(entity, "call.exception", this, context, stageConfig);
      if (stageConfig.isDebug()) {
        entity.addField("_rpc_error_t", e.toString());
      }
      collector.write(entity);
    }
  }

  /**
   * Builds per-document params from the template. The method is copied as is. A URI with a missing
   * field aborts the whole build. Headers and query parameters with a missing field are dropped
   * one at a time. The request entity is turned into a string, with missing fields replaced by
   * empty text. Example: the URI template /items/${id} for a document with id 42 gives /items/42.
   */
  private CallParams createLocalCallParams(PipelineDocument entity, CallParams template, IndexingRPCConfig config) {
    String uri = substitute(template.uri, entity, true);
    if (uri == null) {
      return null;
    }
    CallParams res = new CallParams();
    res.method = template.method;
    res.uri = uri;
    // template.headers and template.queryParams must be non-null here, since both are iterated
    // directly.
    for (Map.Entry<String, String> e : template.headers.entrySet()) {
      String val = substitute(e.getValue(), entity, true);
      if (val != null) {
        res.headers.put(e.getKey(), val);
      }
    }
    for (Map.Entry<String, String> e : template.queryParams.entrySet()) {
      String val = substitute(e.getValue(), entity, true);
      if (val != null) {
        res.queryParams.put(e.getKey(), val);
      }
    }
    if (template.entity != null) {
      String val = String.valueOf(template.entity);
      val = substitute(val, entity, false);
      res.entity = val;
    }

    return res;
  }

  /**
   * A placeholder is ${ followed by word characters or dots and a closing brace, as in
   * ${author.name}; something like ${a-b} does not match and stays literal text.
   */
  private static final Pattern VAR = Pattern.compile("(\\$\\{[\\w\\.]+\\})");
  private String substitute(String input, PipelineDocument entity, boolean discardAbsent) {
    // Null, blank and placeholder-free inputs are returned as they are, without running the
    // matcher.
    if (input == null || input.trim().isEmpty() || input.indexOf("${") == -1) {
      return input;
    }
    Matcher m = VAR.matcher(input);
    StringBuffer sb = null;
    while (m.find()) {
      if (sb == null) {
        sb = new StringBuffer();
      }
      String propName = m.group();
      // strip the ${} markers
      propName = propName.substring(2, propName.length() - 1);
      String val = getProperty(propName, entity);
      // With discardAbsent, a single missing field voids the whole string; otherwise the missing
      // value becomes empty text, so "q=${title}" on a document without a title gives "q=".
      if (val == null) {
        if (discardAbsent) {
          return null;
        } else {
          val = "";
        }
      }
      // quoteReplacement keeps a $ or \ in a field value from being read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(val));
    }
    // sb stays null when "${" appears but nothing matches the pattern, and then the input is
    // returned unchanged.
    if (sb != null) {
      m.appendTail(sb);
      return sb.toString();
    } else {
      return input;
    }
  }

  /**
   * The name id maps to the document id. Any other name yields the first value of that field as a
   * string, or null when the field is absent or its value is null.
   */
  private String getProperty(String name, PipelineDocument doc) {
    if ("id".equals(name)) {
      return doc.getId();
    }
    PipelineField f = doc.getFirstField(name);
    // TODO: handle lists?
    if (f != null && f.getValue() != null) {
      return String.valueOf(f.getValue());
    } else {
      return null;
    }
  }

  private void mergeResult(PipelineDocument doc, Map<String, Object> res,
                           PipelineContext context,
                           IndexingRPCConfig stageConfig,
                           PipelineCollector<PipelineDocument> collector,
                           StageCallback<PipelineDocument> callback) {
    // An empty or missing response leaves the document unchanged and reports no status.
    if (res == null || res.isEmpty()) {
      // nothing to do
      collector.write(doc);
      return;
    }
    if (res.containsKey("error")) {
      callback.report(doc, "call.error", this, context, stageConfig);
      collector.write(doc);
      return;
    }
    Object entity = res.containsKey("entity") ? res.get("entity") : null;
    if (stageConfig.isDebug()) {
      LOG.info("RPC response entity: " + entity);
    }
    if (entity == null) {
      callback.report(doc, "call.no.entity", this, context, stageConfig);
      collector.write(doc);
      return;
    }
    MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>) res.get("headers");
    // TODO: based on the mimeType, prepare either with JsonXMLPArser , using something other than DOM, or mapper converter
    Document document = null;
    String mimeType = (String) res.get("mimeType");
    // Map entities, and other entities without a MIME type, go through the JSON conversion; the
    // rest are parsed as text by MIME type. For example, application/json; charset=UTF-8 selects
    // the JSON branch and text/xml selects the XML branch, while a type matching no branch leaves
    // document null.
    if (!(entity instanceof Map)) {
      if (mimeType != null) {
        if (mimeType.matches("^[^/]+/([\\w-_.]++)?json(;\\s+[^\\s]+)?$")) {
          // json
          try {
            // The JSON text is read through StAXON with the shared config and collected into a
            // DOM; a parse error leaves document null and leads to the recoverable path below.
            XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(new StringReader(String.valueOf(entity)));
            document = DOMEventConsumer.consume(reader);
          } catch (XMLStreamException | FactoryConfigurationError e) {
            e.printStackTrace();
            document = null;
          }
        } else if (mimeType.matches("^[^/]+/([\\w-_.]++)?xml(;\\s+[^\\s]+)?$")) {
          // xml
          try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new InputSource(new StringReader(String.valueOf(entity))));
          } catch (SAXException | IOException | ParserConfigurationException e) {
            document = null;
            e.printStackTrace();
          }
        } else if (mimeType.equalsIgnoreCase("text/html") || mimeType.equalsIgnoreCase("text/xhtml")) {
          // HTML is parsed by jsoup and converted into a W3C DOM, so the same XPath rules apply to
          // it.
          org.jsoup.nodes.Document jsoup = Jsoup.parse(String.valueOf(entity));
          document = new JsoupToW3CDom().fromJsoup(jsoup);
        }
      } else {
        document = objectToJsonDOM(entity);
      }
    } else {
      document = objectToJsonDOM(entity);
    }
    // When parsing failed or the MIME type was not recognised, the entity is wrapped under
    // raw_entity and converted through JSON, so rules can still reach its raw value.
    if (document == null) {
      callback.report(doc, "parse.error.recoverable", this, context, stageConfig);
      Map<String, Object> map = new HashMap<>();
      map.put("raw_entity", entity);
      document = objectToJsonDOM(map);
    }
    // document is null here only if that fallback conversion also failed, which leads to
    // parse.error.fatal.
    if (document != null) {
      // The DOM is serialized as indented XML for the log and for the _rpc_xml_entity_txt field.
      if (stageConfig.isDebug()) {  // just for debugging
        StringWriter sw = new StringWriter();
        try {
          Transformer transformer = tf.newTransformer();
          transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
          transformer.setOutputProperty(OutputKeys.METHOD, "xml");
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
          transformer.transform(new DOMSource(document), new StreamResult(sw));
          LOG.info("RPC XML response entity: " + sw.toString());
          doc.addField("_rpc_xml_entity_txt", sw.toString());
        } catch (TransformerException e) {
          e.printStackTrace();
        }
      }

      List<IndexingRPCConfig.CompiledMappingRule> compiledRules = stageConfig.getCompiledRules();
      // Holding the rule list's monitor stops documents that are processed concurrently with the
      // same config from evaluating its compiled expressions at the same time.
      synchronized(compiledRules) {
        for (IndexingRPCConfig.CompiledMappingRule rule : compiledRules) {
          try {
            NodeList nodes = (NodeList) rule.expr.evaluate(document, XPathConstants.NODESET);
            Map<String, Object> values = new HashMap<>();
            // xml rules store each matched node as a serialized XML string under the rule target.
            // Other rules flatten the nodes into values keyed by the target plus each node's path.
            if (rule.xml) {
              try {
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                for (int i = 0; i < nodes.getLength(); i++) {
                  Node n = nodes.item(i);
                  StringWriter sw = new StringWriter();
                  transformer.transform(new DOMSource(n), new StreamResult(sw));
                  addValue(values, rule.target, sw.toString());
                }
              } catch (Exception e) {
                // A serialization failure stops this rule's loop, so values already collected are
                // kept and the remaining nodes are dropped.
                e.printStackTrace();
              }
            } else {
              for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                convertNode(values, n, rule.target);
              }
            }
            // TODO: in particular here is the application of rules about single or multi-valued field conformance
            if (stageConfig.isDebug()) {
              LOG.info("Rule " + rule + ", extracted values: " + values);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
              // Unless the rule appends, existing fields with an extracted key are removed first,
              // so the response replaces them. Example: a target price matching two elements with
              // text 3 and 5 yields a list for price, and that list becomes two price fields.
              if (!rule.append) {
                doc.removeFields(e.getKey());
              }
              if (e.getValue() instanceof Collection) {
                // FORNOW: flatten
                for(Object o : ((Collection)e.getValue())) {
                  doc.addField(e.getKey(), o);
                }
              } else {
                doc.addField(e.getKey(), e.getValue());
              }
            }
          } catch (XPathExpressionException e) {
            // An expression that fails to evaluate is reported and skipped; the remaining rules
            // still run, and merge.ok is still reported.
            callback.report(doc, "merge.xpath.error", this, context, stageConfig);
            e.printStackTrace();
          }
        }
        callback.report(doc, "merge.ok", this, context, stageConfig);
        if (stageConfig.isDebug()) {
          LOG.info("Merged doc: " + doc);
        }
      }
      collector.write(doc);
    } else {
      callback.report(doc, "parse.error.fatal", this, context, stageConfig);
      collector.write(doc);
      return;
    }
  }


  /**
   * Flattens a node into values. Attributes become prefix@name, the node's own value goes under
   * prefix, and text children are added under prefix. Child elements recurse with .name appended,
   * using prefix_local for namespaced elements. Example: with prefix t, the element item with
   * attribute id="7", text x and child sub containing y gives t@id=7, t=x and t.sub=y.
   */
  private void convertNode(Map<String, Object> values, Node node, String prefix) {
    // convert attributes
    Map<String, String> subVal = new HashMap<>();
    if (node.hasAttributes()) {
      for(int i = 0; i< node.getAttributes().getLength(); i++) {
        Node attr = node.getAttributes().item(i);
        subVal.put("@" + attr.getLocalName(), attr.getTextContent());
      }
    }
    // empty suffix means node value
    if (node.getNodeValue() != null) {
      subVal.put("", node.getNodeValue());
    }
    for (Map.Entry<String, String> e : subVal.entrySet()) {
      String key = e.getKey();
      if (key.length() == 0) {
        key = prefix;
      } else {
        key = prefix + key;
      }
      addValue(values, key, e.getValue());
    }
    // iterate over child nodes; an attribute's only child is its text, already added as its value
    if (node.hasChildNodes() && node.getNodeType() != Node.ATTRIBUTE_NODE) {
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node n = children.item(i);
        switch (n.getNodeType()) {
          case Node.COMMENT_NODE:
            // skip
            continue;
          case Node.PROCESSING_INSTRUCTION_NODE:
            addValue(values, prefix + "PI-" + n.getNodeName(), n.getNodeValue());
            break;
          case Node.ELEMENT_NODE:
            String name = n.getPrefix() != null ? n.getPrefix() + "_" + n.getLocalName() : n.getLocalName();
            convertNode(values, n, prefix + "." + name);
            break;
          case Node.TEXT_NODE:
            if (n.getNodeValue() == null) {
              break;
            }
            addValue(values, prefix, n.getNodeValue());
            break;
          // Any other node type recurses under its local name.
          default:
            convertNode(values, n, prefix + "." + n.getLocalName());
        }
      }
    }
  }

  /**
   * The first value for a key is stored as is; a second value turns the entry into a list of both,
   * and later values are appended to that list.
   */
  private void addValue(Map<String, Object>values, String key, Object v) {
    Object o = values.get(key);
    if (o == null) {
      values.put(key, v);
    } else if (o instanceof List) {
      List<Object> lst = (List<Object>) o;
      lst.add(v);
    } else {
      List<Object> lst = new ArrayList<>();
      lst.add(o);
      lst.add(v);
      values.put(key, lst);
    }
  }

  /**
   * Writes the entity as JSON with the injected Jackson mapper and reads that JSON back through
   * StAXON into a DOM under the response root. Any conversion failure is logged, and null is
   * returned.
   */
  private Document objectToJsonDOM(Object entity) {
    Document doc = null;
    StringWriter sw = new StringWriter();
    try {
      mapper.writeValue(sw, entity);
      XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(new StringReader(sw.toString()));
      doc = DOMEventConsumer.consume(reader);
    } catch (IOException | XMLStreamException | FactoryConfigurationError e) {
      LOG.warn("Error converting entity '" + entity.toString() + "'" , e);
      doc = null;
    }
    return doc;
  }

  @Override
  public Class<IndexingRPCConfig> getStageConfigClass() {
    return IndexingRPCConfig.class;
  }
}
