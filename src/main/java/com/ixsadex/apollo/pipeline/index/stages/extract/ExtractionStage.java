package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.DocumentsEvent;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionRule;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionStageConfig;

import java.util.regex.Pattern;

/**
 * Base stage for extracting data out of a field and indexing it on a new field
 */
public abstract class ExtractionStage<R extends ExtractionRule, SC extends ExtractionStageConfig<R>>
                extends SimpleIndexStage<SC> {

    /**
     * Creates a new field with extracted entities from the given field and document
     *
     * @param tempDocument
     *            The original pipeline document to add extraction fields to
     * @param field
     *            The field to perform extraction on
     * @param fieldName
     *            The name of the field to perform the extraction on
     * @param rule
     *            The extraction rule to extract entities
     * @return The previous passed in pipeline document
     */
    protected abstract PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field,
                    String fieldName, R rule);

    /**
     * Overridden method that creates a new pipelineDocument and loops through each
     * field extracting information and then adds the new fields to the original
     * document
     *
     * @param context
     *            The context of the current pipeline
     * @param config
     *            The stageConfig for extraction
     * @param document
     *            The document to perform extraction on
     * @param callback
     *            The callback used for completion
     * @return The temporary document holding the original and the extracted fields
     */
    @Override
    public PipelineDocument process(PipelineContext context, SC config, PipelineDocument document,
                    StageCallback<PipelineDocument> callback) {
        boolean hasExtracted = false;

        // create a temp document to modify whilst iterating through it
        // once done, clone fields
        PipelineDocument tempDocument = new PipelineDocument(document);

        // Iterates the original document's field names, so fields added to tempDocument during
        // extraction are never themselves matched and extracted again.
        for (String name : document.getFieldNames()) {
            for (R rule : config.getRules()) {
                for (String src : rule.source) {
                    // Each source is a regex that must match the whole field name; a name matched
                    // by several sources of one rule is processed once per matching source.
                    if (Pattern.matches(src, name)) {
                        for (PipelineField field : document.getFields(name)) {
                            // Set only when a matching field has at least one value, so an event
                            // is posted even if the rule then finds no entities.
                            hasExtracted = true;
                            tempDocument = processForEachField(tempDocument, field, name, rule);
                        }
                    }
                }
            }
        }

        // send out an event for any other components that might want to listen to
        // these entities
        if (hasExtracted) {
            // The event document holds only the target fields of every rule, copied from
            // tempDocument, so target fields already present on the input are included too.
            PipelineDocument extracted = new PipelineDocument(document.getId());

            for (R rule : config.getRules()) {
                for (PipelineField f : tempDocument.getFields(rule.target)) {
                    extracted.addField(f);
                }
            }

            // The event is posted before the fields are copied back onto the input document.
            DocumentsEvent de = new DocumentsEvent(this, context, "extracted");
            de.write(extracted);
            context.postEvent(de);
        }

        // finally, copy fields from temporary document
        document.setFields(tempDocument.getFields());

        // The input document has also been given tempDocument's fields, so either one carries the
        // results.
        return tempDocument;
    }
}
