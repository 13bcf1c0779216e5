/*
 * Extracts named entities from a text field with OpenNLP models. For each field value, `extract`
 * builds a tokenizer, a sentence detector and one name finder per configured entity type, using
 * models from the shared `OpenNlpModelCache`. It then splits the text into sentences, tokenizes
 * each sentence and runs every finder on the tokens. Token spans are mapped back to character
 * offsets in the whole text. `processForEachField` turns each hit into an annotation on the source
 * field and a value on the rule's target field of the temporary document.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extraction stage that utilizes OpenNLP to perform extraction of entities
 */
@Stage
public class OpenNlpExtractorStage
                extends ExtractionStage<OpenNlpExtractorConfig.OpenNlpExtractorRule, OpenNlpExtractorConfig> {
    private static final Logger log = LoggerFactory.getLogger(OpenNlpExtractorStage.class);

    private final OpenNlpModelCache modelSupplier;

    @Inject
    public OpenNlpExtractorStage(OpenNlpModelCache modelSupplier) {
        this.modelSupplier = modelSupplier;
    }

    /**
     * Perform extraction on the given text using the given rule
     *
     * @param text
     *            The text to perform extraction on
     * @param rule
     *            The rule to define steps for extraction
     * @return A collection of entities found for the given text
     */
    private Map<String, List<ExtractedEntity>> extract(String text, OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
        Map<String, List<ExtractedEntity>> entities = new HashMap<>();

        // allows us to have a name finder per entity type
        Map<String, NameFinderME> finders = new HashMap<>();

        // New tokenizer, detector and finder instances are made on every call; only the underlying
        // models are reused through the cache.
        TokenizerME tokenizer;
        SentenceDetectorME sentenceDetector;
        try {
            for (String entityType : rule.getEntityTypeMap().keySet()) {
                // Every configured entity type gets a list up front, so the result map has a key
                // for each type even when nothing is found.
                entities.put(entityType, new ArrayList<>());

                finders.put(entityType, new NameFinderME(
                                modelSupplier.getTokenNameFinderModel(rule.getEntityTypeMap().get(entityType))));
            }

            tokenizer = new TokenizerME(modelSupplier.getTokenizerModel(rule.getTokenizerModelLocation()));
            sentenceDetector = new SentenceDetectorME(modelSupplier.getSentenceModel(rule.getSentenceModelLocation()));
        } catch (OpenNlpModelCache.OpenNlpModelException e) {
            // The model exception is checked and `processForEachField` declares none, so a missing
            // or unreadable model aborts processing of this field with an unchecked exception.
            throw new RuntimeException(e);
        }

        Span[] sentences = sentenceDetector.sentPosDetect(text);

        // for estimating the location of the entity
        // the tokenizer requires spans instead of substrings
        for (Span sentenceSpan : sentences) {
            String sentence = sentenceSpan.getCoveredText(text).toString();
            // Token spans are offsets within the sentence, not the full text, so positions are
            // shifted by the sentence start when entities are built.
            Span[] tokenSpans = tokenizer.tokenizePos(sentence);

            for (String entity : entities.keySet()) {
                List<ExtractedEntity> names = entities.get(entity);

                NameFinderME nameFinder = finders.get(entity);

                if (nameFinder != null) {
                    // Name spans returned by the finder are token indices with an exclusive end,
                    // not character offsets.
                    Span[] nameSpans = nameFinder.find(Span.spansToStrings(tokenSpans, sentence));

                    for (Span span : nameSpans) {
                        int start = tokenSpans[span.getStart()].getStart();
                        // Example: tokens "John"(0,4) and "Smith"(5,10) with name span [0,2) give
                        // start 0 and end 10-1=9, so the text is "John Smith"; in a sentence
                        // starting at offset 20 the entity spans 20 to 29 with an inclusive end.
                        int end = tokenSpans[span.getEnd() - 1].getEnd() - 1;
                        ExtractedEntity extractedEntity = new ExtractedEntity(sentence.substring(start, end + 1), entity,
                                        sentenceSpan.getStart() + start, sentenceSpan.getStart() + end);
                        names.add(extractedEntity);
                    }
                }
            }
        }

        return entities;
    }

    /**
     * @see ExtractionStage#processForEachField(PipelineDocument, PipelineField, String, ExtractionRule)
     */
    @Override
    protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName,
                    OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
        // The field value is cast to String, so a non-string value fails here with a
        // ClassCastException.
        Map<String, List<ExtractedEntity>> entities = extract((String) field.getValue(), rule);

        for (String entityType : entities.keySet()) {
            for (ExtractedEntity entity : entities.get(entityType)) {
                field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(),
                                null));
                // One target value is added per occurrence, so repeated entities appear
                // repeatedly.
                tempDocument.addField(rule.target, entity.getText());
            }
        }
        return tempDocument;
    }

    /**
     * @see ExtractionStage#getStageConfigClass()
     */
    public Class<OpenNlpExtractorConfig> getStageConfigClass() {
        return OpenNlpExtractorConfig.class;
    }
}
