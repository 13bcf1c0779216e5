/*
 * Turns a batch of events into pipeline documents and hands them to the index pipeline resource,
 * aimed at the signals collection that SignalConfig pairs with the given user collection. Each
 * event's id, epoch, timestamp and type become top-level fields, and its params become params.*
 * fields. An optional commit is attached to the batch, and a null pipeline falls back to the
 * default signals ingest pipeline.
 */
package com.ixsadex.apollo.service.signal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.resources.IndexPipelineResource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to convert Signals to Pipeline documents
 */
@Singleton
public class SignalToPipelineComponent {

    private final IndexPipelineResource pipelineResource;
    private final SignalConfig config;

    private static final Logger LOG = LoggerFactory.getLogger(SignalToPipelineComponent.class);

    @Inject
    public SignalToPipelineComponent(
            SignalConfig config, IndexPipelineResource pipelineResource
    ) throws Exception {
        this.config = config;
        this.pipelineResource = pipelineResource;

    }


    public void sendSignalBatch(
            String collection,
            List<Event> signals,
            String pipelineId,
            boolean commit,
            Boolean async
    ) throws Exception {

        // Documents are indexed into the paired signals collection, not into the collection named
        // by the caller.
        String signalsCollection = config.getSolrSignalCollection(collection);

        List<PipelineDocument> docs = new ArrayList<PipelineDocument>(signals.size());
        for (Event signal : signals) {
            PipelineDocument doc = new PipelineDocument();
            doc.setId(signal.id);
            doc.setField("epoch", signal.epoch);
            doc.setField("timestamp", signal.timestamp);
            doc.setField("type", signal.type);

            for (String key : signal.params.keySet()) {
                Object value = signal.params.get(key);
                // Field names go through QueryUtils.cleanup, then each run of whitespace becomes
                // one underscore, so a cleaned key "page  view" is stored as params.page_view.
                String cleanFieldName = QueryUtils.cleanup(key,false,false).replaceAll("\\s+","_");
                // Params whose name is empty after cleanup are skipped
                if (cleanFieldName.length()>0) {
                    String solrFieldName = "params."+ cleanFieldName;
                    doc.setField(solrFieldName, value);
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("The document sent to Solr is" +
                        doc.toString());
            }
            docs.add(doc);
        }

        // The commit rides on the last document, so with three signals the third one carries it.
        // An empty batch gets a standalone commit document so the request still commits.
        if (commit) {
            LOG.debug("Adding COMMIT command to this batch");
            if (docs.size() > 0) {
                docs.get(docs.size() - 1).addCommand(Command.COMMAND_COMMIT);
            } else {
                docs.add(PipelineDocument.newCommit());
            }
        }

        if (pipelineId==null){
            pipelineId = SignalConstants.SIGNALS_INGEST_PIPELINE;
        }
        try {
            pipelineResource.indexPipelineDocument(pipelineId, signalsCollection, false, false, async, null, null, null, docs, null);
        } catch (RESTError restError) {
            throw new Exception (restError);
        }
    }
}
