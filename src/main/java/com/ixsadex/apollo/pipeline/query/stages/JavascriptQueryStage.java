package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.JavascriptQueryConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query-time stage which allows arbitrary Javascript to run.
 * <p/>
 * <p>Provides a Javascript scriptContext with the following available vars:</p>
 * <ul>
 *   <li><code>logger</code>: Slf4j logger</li>
 *   <li><code>console</code>: same as logger</li>
 *   <li><code>collection</code>: Name of the collection in the pipeline, if any</li>
 *   <li><code>solrServer</code>: SolrClient for the collection in the pipeline, if any</li>
 *   <li><code>request</code>: the query request</li>
 *   <li><code>response</code>: the response, if any</li>
 *   <li><code>params</code>: the context properties</li>
 *   <li><code>ctx</code>: PipelineContext</li>
 *   <li><code>_context</code>: same as ctx</li>
 *   <li><code>solrServerFactory</code>: SearchClusterComponent</li>
 *   <li><code>clientFactory</code>: ClientComponent</li>
 * </ul>
 */
@Stage
public class JavascriptQueryStage extends QueryStage<JavascriptQueryConfig> {

  private final static Logger LOG = LoggerFactory.getLogger(JavascriptQueryStage.class);

  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;

  @Inject
  public JavascriptQueryStage(SearchClusterComponent searchClusterComponent, ClientComponent clientComponent) {
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
  }

  /**
   * Builds a fresh script context per call, so bindings from one query never leak into the next. A
   * ScriptException is logged and rethrown, failing the stage.
   */
  @Override
  public QueryRequestAndResponse process(PipelineContext context, JavascriptQueryConfig config, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {

    // Missing collection means solrServer stays null; the script must handle that case.
    String collection = (String) context.getProperties().get("collection");
    SolrClient solrServer = null;

    if (collection != null) {
      // A lookup failure is logged and swallowed so the script still runs, with solrServer bound
      // to null.
      try {
        solrServer = searchClusterComponent.getSolrServer(collection);
      } catch (Exception e) {
        LOG.error("Could not load Solr server for collection '" + collection + "'; solrServer will not be available to javascript (" + e.getMessage() + ")");
      }
    }

    ScriptContext scriptContext = new SimpleScriptContext();

    scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("console", LOG, ScriptContext.ENGINE_SCOPE);

    scriptContext.setAttribute("collection", collection, ScriptContext.ENGINE_SCOPE);

    scriptContext.setAttribute("request", message.request, ScriptContext.ENGINE_SCOPE);
    // Bound as null when no response exists yet, so scripts see null rather than an Optional.
    scriptContext.setAttribute("response", message.response.orNull(), ScriptContext.ENGINE_SCOPE);

    // This is the live properties map, so writes from the script change the context.
    scriptContext.setAttribute("params", context.getProperties(), ScriptContext.ENGINE_SCOPE);


    scriptContext.setAttribute("ctx", context, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);

    scriptContext.setAttribute("solrServer", solrServer, ScriptContext.ENGINE_SCOPE);

    scriptContext.setAttribute("solrServerFactory", searchClusterComponent, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("clientFactory", clientComponent, ScriptContext.ENGINE_SCOPE);

    try {
      ScriptEngineFactory.get().eval(config.getScript(), scriptContext);
    } catch (ScriptException e) {
      LOG.warn("Failed to run JavascriptQueryStage", e);
      // Only the message is kept: the engine's own causes (e.g. a parser error) can't be written
      // as the JSON of the error answered.
      throw new ScriptException(e.getMessage());
    }

    return message;
  }

  @Override
  public Class<JavascriptQueryConfig> getStageConfigClass() {
    return JavascriptQueryConfig.class;
  }
}
