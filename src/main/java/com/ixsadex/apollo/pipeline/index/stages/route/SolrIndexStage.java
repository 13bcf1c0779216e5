/*
 * Sends a pipeline document's commands to a Solr collection: add, delete by id, delete by query
 * and commit. process reads the target collection, the async flag and extra Solr parameters from
 * the context, merges those parameters with the configured ones, and passes each command to a
 * private helper that builds a SolrJ request. Every helper gets its client through getSolrServer,
 * so the async flag picks a buffering client or a direct one for all calls made for one document.
 * Outcomes are reported to the stage callback under keys such as command.add.ok, and a failed
 * command stops the rest.
 */
package com.ixsadex.apollo.pipeline.index.stages.route;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrDocumentValidator;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.rest.RequestParams;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class SolrIndexStage extends SimpleIndexStage<SolrIndexStageConfig> implements WithSideEffects {
  private static final Logger LOG = LoggerFactory.getLogger(SolrIndexStage.class);

  private final SearchClusterComponent searchClusterComponent;
  private final SolrDocumentValidator validator;

  @Inject
  public SolrIndexStage(SearchClusterComponent searchClusterComponent, SolrDocumentValidator validator) {
    this.searchClusterComponent = searchClusterComponent;
    this.validator = validator;
  }

  /**
   * Configured pairs are appended first, so a repeated key keeps every value; then each request
   * parameter replaces any values under its key. Example: config a=1 and a=2 gives a=[1,2], and a
   * request param a=[3] then leaves a=[3]. A null or empty request map adds nothing.
   */
  ModifiableSolrParams createSolrParams(List<SolrIndexStageConfig.ParamAndValue> configParams, RequestParams reqParams) {
    ModifiableSolrParams params = new ModifiableSolrParams();

    if (!configParams.isEmpty()) {
      for (SolrIndexStageConfig.ParamAndValue paramAndValue : configParams) {
        params.add(paramAndValue.key, new String[]{paramAndValue.value});
      }
    }

    if (reqParams != null && !reqParams.isEmpty()) {
      for (Map.Entry<String, List<String>> e : reqParams.entrySet()) {
        params.set(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
      }
    }

    return params;
  }

  @Override
  public PipelineDocument process(PipelineContext context, SolrIndexStageConfig config, PipelineDocument message, StageCallback<PipelineDocument> callback) throws Exception {
    String collection = context.getProperty("collection", String.class);

    // Pull async property from context, if it exists
    // Defaults to config setting
    boolean async = config.getBufferDocsForSolr();
    if (context.hasProperty("async")) {
      // An async property in the context overrides the config's buffering setting for this
      // document only.
      async = context.getProperty("async", config.getBufferDocsForSolr(), Boolean.class);
    }

    // A missing collection is both reported through onError and thrown, so the caller sees the
    // failure either way.
    if (collection == null) {
      Exception e = new Exception("collection property is required but missing");
      callback.onError(message, this, context, config, e);
      throw e;
    }

    // Extra parameters may come from the solrParams context property; on shared keys they take
    // precedence over configured ones.
    RequestParams contextParams = context.getProperty("solrParams", RequestParams.class);
    ModifiableSolrParams params = createSolrParams(config.getParams(), contextParams);

    // process commands
    List<Command> commands = message.getCommands();
    if (commands == null || commands.isEmpty()) {
      // no commands: the document is treated as an implicit "add"
      add(collection, message, callback, context, config, async, params);
    } else {
      //ensure there is always a add command before the others if the doc contains any fields
      boolean hasAddCommand = false;
      // Scans for an explicit add; if none is found, a document with fields and an id is still
      // indexed before the listed commands run, so commands [commit] on such a document give an
      // add followed by the commit.
      for (Command command : commands) {
        String cmdName = command.getName();
        if (cmdName.equals("add")) {
          hasAddCommand = true;
        }
      }
      // If missing add command and the doc has fields, posted an add command
      if (!hasAddCommand && !message.getFields().isEmpty() && message.getId() != null) {
        // this will be reported as a normal callback, since it's real call to solr
        add(collection, message, callback, context, config, async, params);
      }

      for (Command command : commands) {
        String cmdName = command.getName();
        try {
          // Commands are matched by exact name, and each recognised one that returns normally is
          // reported as command.<name>.ok.
          if (cmdName.equals("delete")) {
            delete(collection, message.getId(), async, params);
          } else if (cmdName.equals("add")) {
            add(collection, message, callback, context, config, async, params);
          } else if (cmdName.equals("delete_query")) {
            // The query text comes from the command's own query parameter, not from the document.
            deleteByQuery(collection, command.getParams().get("query"), async, params);
          } else if (cmdName.equals("commit")) {
            commit(collection, async, params);
          } else {
            LOG.warn("Unknown command ignored: " + command);
            callback.report(message, "command." + cmdName + ".ignored", this, context, config);
            // continue skips the ok report, so an unknown command is only reported as ignored and
            // the loop moves on.
            continue;
          }
          callback.report(message, "command." + cmdName + ".ok", this, context, config);
        } catch (Throwable t) {
          callback.report(message, "command." + cmdName + ".error", this, context, config);

          throw new Exception(cmdName + " error", t);
        }
      }
    }
    return message;
  }

  /**
   * Returns early with a skipped report and no Solr call when the document has no fields, when
   * schema validation leaves it empty, or, without schema enforcement, when no id field is
   * present.
   */
  private void add(String collection, PipelineDocument message, StageCallback<PipelineDocument> callback, PipelineContext context,
                   SolrIndexStageConfig config, Boolean async, ModifiableSolrParams params)
      throws Exception {
    // empty doc
    if (message.getFields().isEmpty()) {
      callback.report(message, "command.add.skipped.empty", this, context, config);
      return;
    }

    SolrInputDocument solrDoc = PipelineDocumentUtils.convertPipelineDocumentToSolr(message);

    boolean enforceSchema = config.getEnforceSchema();

    // Enforce Rules
    if (enforceSchema) {
      // Solr core specific document validation
      List<ValidationError> errors = this.validator.validateDocument(collection, solrDoc, config.getDateUtils(),
          true, config.getUnmapped());

      // Validation errors are reported per field but do not stop indexing; the document is sent
      // with whatever the validator left in it.
      if (!errors.isEmpty()) {
        // TODO: We can only report document-wide errors, although we will probably have to wrap these in PipelineMessage
        for (ValidationError e : errors) {
          callback.report(message, "command.add.enforced.schema." + e.field, this, context, config);
        }
      }

      // Make sure the document wasn't emptied
      if (solrDoc.isEmpty()) {
        callback.report(message, "command.add.skipped.empty_after_validation", this, context, config);
        return;
      }
    } else {
      // Without schema enforcement only the field names are adjusted, and the id check below is
      // the one requirement left.
      SolrDocumentValidator.fixUnsafeFieldNames(solrDoc, null, true);
      if (solrDoc.getFieldValue("id") == null) {
        LOG.warn("Could not index document into Solr server - id field is missing: " + solrDoc.toString());
        callback.report(message, "command.add.skipped.missing.id", this, context, config);
        return;
      }
    }

    //TODO need to deal for versioned indexing
    int commitWithin = searchClusterComponent.getCommitWithin(collection);
    // send to solr
    try {
      // With no parameters the client's plain add is used; otherwise an UpdateRequest carries the
      // parameters with the document and the commitWithin value that the cluster component gives
      // for this collection.
      if (params == null || params.getParameterNames().isEmpty()) {
        getSolrServer(collection, async).add(solrDoc, commitWithin);
      } else {
        UpdateRequest req = new UpdateRequest();
        req.setParams(params);
        req.add(solrDoc);
        req.setCommitWithin(commitWithin);

        getSolrServer(collection, async).request(req);
      }

      // success!
      callback.report(message, "command.add.ok", this, context, config);
    } catch (Exception e) {
      // The exception is logged and rethrown so the command loop in process can report it as an
      // error.
      LOG.warn("Could not index document into Solr server", e);
      throw e;
    }
  }

  /**
   * async selects the cluster component's buffering client for the collection; otherwise its
   * direct client is returned.
   */
  private SolrClient getSolrServer(String collection, Boolean async) throws MalformedURLException {
    if (async) {
      return searchClusterComponent.getBufferingSolrServer(collection);
    } else {
      return searchClusterComponent.getSolrServer(collection);
    }
  }

  private void delete(String collection, String id, Boolean async, ModifiableSolrParams params) throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.setParams(params);
    req.deleteById(id);
    getSolrServer(collection, async).request(req);
  }

  private void deleteByQuery(String collection, String query, Boolean async, ModifiableSolrParams params) throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.setParams(params);
    req.deleteByQuery(query);
    getSolrServer(collection, async).request(req);
  }

  private void commit(String collection, Boolean async, ModifiableSolrParams params) throws Exception {
    UpdateRequest req = new UpdateRequest();
    // The commit request gets its own copy of the parameters, and the action asks Solr to wait for
    // the flush and for a new searcher before the request returns.
    req.setParams(new ModifiableSolrParams(params));
    req.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
    getSolrServer(collection, async).request(req);
  }

  /**
   * Returns the config class that this stage's process method receives.
   */
  public Class<SolrIndexStageConfig> getStageConfigClass() {
    return SolrIndexStageConfig.class;
  }
}
