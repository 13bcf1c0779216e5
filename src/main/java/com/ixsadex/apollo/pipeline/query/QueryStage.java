/*
 * Base for every query stage. It adapts the collector-style process from the generic stage to a
 * simpler process that returns the transformed QueryRequestAndResponse. It also renders
 * StringTemplate strings against the pipeline context properties, the request headers and
 * parameters, and the request and response objects. Conditional scripts get a reduced context
 * holding only the request and, when present, the response.
 */
package com.ixsadex.apollo.pipeline.query;

import com.ixsadex.apollo.pipeline.AbstractStage;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.stringtemplate.v4.ST;

public abstract class QueryStage<SC extends StageConfig> extends AbstractStage<QueryRequestAndResponse, QueryPipelineExchange, SC>
    implements IQueryStage<QueryPipelineExchange, SC> {

  /**
   * Attribute names templates use to reach the context, the whole message, the request and the
   * response.
   */
  public static final String CONTEXT_TEMPLATE_KEY = "ctx";
  public static final String REQ_RESP_TEMPLATE_KEY = "reqResp";
  public static final String REQUEST_TEMPLATE_KEY = "request";
  public static final String RESPONSE_TEMPLATE_KEY = "response";

  protected QueryStage() {
    super(QueryPipelineExchange.class);
  }

  @Override
  public abstract QueryRequestAndResponse process(PipelineContext pipelineContext,
                                                  SC stageConfig,
                                                  QueryRequestAndResponse entity,
                                                  StageCallback<QueryRequestAndResponse> callback) throws Exception;

  @Override
  public String getPipelineType() {
    return QueryCamelPipeline.QUERY_PIPELINE_TYPE;
  }

  /**
   * Bridges the collector API: every call writes exactly one value, the subclass result, which may
   * be null.
   */
  @Override
  public void process(QueryRequestAndResponse entity,
                      PipelineContext pipelineContext,
                      SC stageConfig,
                      PipelineCollector<QueryRequestAndResponse> collector,
                      StageCallback<QueryRequestAndResponse> callback) throws Exception {

    QueryRequestAndResponse out = process(pipelineContext, stageConfig, entity, callback);
    collector.write(out);
  }

  protected String renderTemplate(String stringTemplate, QueryRequestAndResponse message, PipelineContext pipelineContext) {
    ST template = new ST(stringTemplate);
    // Registers RequestAdaptor so template expressions that access properties of a Request are
    // resolved through it.
    template.groupThatCreatedThisInstance.registerModelAdaptor(Request.class, new RequestAdaptor());

    Map<String, Object> properties = pipelineContext.getProperties();

    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      template.add(escapeKey(entry.getKey()), entry.getValue());
    }

    template.add(CONTEXT_TEMPLATE_KEY, pipelineContext);

    // StringTemplate turns repeated add calls on one name into a multi-valued attribute. If a
    // header "x" is "1" and a query parameter "x" is "2", then x renders both values, with the
    // header first.
    for (Map.Entry<String,List<String>> headerEntry: message.request.headers.entrySet()) {
      addEntryToTemplate(template, headerEntry);
    }

    MultivaluedMap<String, String> querParams = message.request.getParams();
    for (Map.Entry<String, List<String>> queryParamEntry: querParams.entrySet()) {
      addEntryToTemplate(template, queryParamEntry);
    }

    // Added after the context properties, headers and parameters, so a property, header or
    // parameter whose key matches one of these names becomes a multi-valued attribute instead of
    // being replaced.
    template.add(REQ_RESP_TEMPLATE_KEY, message);
    template.add(REQUEST_TEMPLATE_KEY, message.request);
    template.add(RESPONSE_TEMPLATE_KEY, message.response);


    return template.render();
  }

  /**
   * A null or empty input yields an immutable empty list; otherwise there is one rendered string
   * per template, in input order.
   */
  protected List<String> renderTemplate(List<String> stringTemplates, QueryRequestAndResponse message, PipelineContext pipelineContext) {
    List<String> strings = Collections.<String>emptyList();

    if (stringTemplates != null && !stringTemplates.isEmpty()) {
      strings = new ArrayList<>(stringTemplates.size());
      for (String stringTemplate: stringTemplates) {
        strings.add(renderTemplate(stringTemplate, message, pipelineContext));
      }
    }

    return strings;
  }

  /**
   * Each value is added separately under the escaped key, so a header or parameter with several
   * values becomes a list in the template.
   */
  private void addEntryToTemplate(ST template, Map.Entry<String, List<String>> entry) {
    if (!entry.getValue().isEmpty()) {
      for (String val: entry.getValue()) {
        template.add(escapeKey(entry.getKey()), val);
      }
    }
  }

  @Override
  protected Map<String, Object> getConditionalScriptContext(QueryRequestAndResponse message, PipelineContext pipelineContext) {
    Map<String,Object> res = new HashMap<>();
    res.put("request", message.request);
    if (message.response.isPresent()) {
      res.put("response", message.response.get());
    }

    return res;
  }

}
