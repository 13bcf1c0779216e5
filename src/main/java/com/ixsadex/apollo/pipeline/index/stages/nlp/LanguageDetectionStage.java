/*
 * Detects the language of text gathered from configured sources and publishes a map from source
 * name to language code. Each source name is looked up both as a document field and as a context
 * property. The map goes either into a context property under a rendered key or into document
 * fields named source plus a postfix. The detector and text factory are built once in the
 * constructor and reused by every call.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.nlp.LanguageDetectionStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class LanguageDetectionStage extends SimpleIndexStage<LanguageDetectionStageConfig> {
  private static transient Logger log = LoggerFactory.getLogger(LanguageDetectionStage.class);
  private final LanguageDetector languageDetector;
  private final TextObjectFactory textObjectFactory;

  @Inject
  public LanguageDetectionStage() throws IOException {
    //load all languages:
    List<LanguageProfile> languageProfiles = new LanguageProfileReader().readAllBuiltIn();

    // Uses the standard n-gram extractor with every built-in profile; an IOException while reading
    // profiles makes construction fail.
    languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(languageProfiles).build();
    textObjectFactory = CommonTextObjectFactories.forDetectingOnLargeText();

  }

  @Override
  public PipelineDocument process(PipelineContext context, LanguageDetectionStageConfig config, PipelineDocument document, StageCallback<PipelineDocument> callback) throws Exception {
    // Holds one entry per source; when a source yields several texts, each detected language
    // overwrites the previous one. For example, field values in English then French leave "fr".
    Map<String, String> results = new HashMap<>();
    for (String source : config.getSource()) {
      List<String> toDetect = lookupDetection(source, document, context);
      for (String toD : toDetect) {
        TextObject textObject = textObjectFactory.forText(toD);
        Optional<LdLocale> lang = languageDetector.detect(textObject);
        if (lang.isPresent()) {
          results.put(source, lang.get().getLanguage());
        } else {
          // Undetectable text keeps any earlier result for the source, and a source with nothing
          // detected gets no entry.
          log.debug("Can't detect language for source: {}", source);
        }
      }
    }
    String output = config.getOutputType();
    // "context" stores the whole map as one property; "document" adds one field per entry, so
    // source "body" with postfix "_lang" gets field "body_lang" = "en". Any other value only logs
    // a warning and returns the document unchanged.
    switch (output) {
      case "context": {
        String key = renderTemplate(config.getOutputKey(), document, context);
        context.setProperty(key, results);
        break;
      }
      case "document": {
        String documentPostfix = config.getDocumentPostfix();
        for (Map.Entry<String, String> entry : results.entrySet()) {
          document.addField(entry.getKey() + documentPostfix, entry.getValue());
        }
        break;
      }
      default:
        log.warn("Invalid output type: " + config.getOutputType() + ". Please report this bug to Ixsadex");
        break;
    }
    return document;
  }

  /**
   * Collects each value of the named field, then the context property of the same name, all
   * converted with toString; the list is empty when neither exists.
   */
  private List<String> lookupDetection(String source, PipelineDocument message, PipelineContext context) {
    List<String> result = new ArrayList<>();
    List<Object> fieldValues = message.getFieldValues(source);
    if (fieldValues != null && !fieldValues.isEmpty()) {
      for (Object value : fieldValues) {
        result.add(value.toString());
      }
    }

    Object property = context.getProperty(source);
    if (property != null) {
      result.add(property.toString());
    }
    return result;
  }

  @Override
  public Class<LanguageDetectionStageConfig> getStageConfigClass() {
    return LanguageDetectionStageConfig.class;
  }
}
