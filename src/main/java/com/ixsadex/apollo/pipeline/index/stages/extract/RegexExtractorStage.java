/*
 * Extracts text with a per-rule regular expression. For each non-null field value, every match's
 * configured group is added as a value of the rule's target field. When `annotateAs` is set, that
 * group's span is also recorded as an annotation on the source field.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * An extraction stage that utilizes regex to find all matches of a given pattern
 */
@Stage
public class RegexExtractorStage extends ExtractionStage<RegexExtractionRule, RegexExtractionConfig> {

    /**
     * @see ExtractionStage#processForEachField(PipelineDocument, PipelineField, String, ExtractionRule)
     */
    @Override
    protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName,
                    RegexExtractionRule rule) {
        // A null value is skipped and the document is returned unchanged.
        if (field.getValue() != null) {
            Matcher matcher = rule.pattern.matcher((String) field.getValue());
            // Each find resumes after the previous match, so matches never overlap.
            while (matcher.find()) {
                List<Annotation> annotations = new ArrayList<>();
                if (rule.annotateAs != null) {
                    // The end offset is the exclusive index after the group. The group index must
                    // exist in the pattern, or start and group throw IndexOutOfBoundsException.
                    field.addAnnotation(new Annotation(rule.annotateAs, matcher.start(rule.group),
                                    matcher.end(rule.group), null));
                }

                // Example: pattern (\d+)-(\d+) with group 2 on "10-20, 3-4" adds "20" and then "4"
                // to the target field.
                tempDocument.addField(rule.target, matcher.group(rule.group), annotations);
            }
        }
        return tempDocument;
    }

    /**
     * @see ExtractionStage#getStageConfigClass()
     */
    public Class<RegexExtractionConfig> getStageConfigClass() {
        return RegexExtractionConfig.class;
    }
}
