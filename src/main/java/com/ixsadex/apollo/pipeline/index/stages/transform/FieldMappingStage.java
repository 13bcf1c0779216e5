/*
 * Rewrites a document's fields through an ordered list of mapping rules, then applies an optional
 * default rule to the fields no rule touched. Rules run in configuration order, and each one sees
 * the fields left by the rules before it. Non-regex keep, set and add rules act directly on their
 * one named field. Every other rule is tested against the document's current field names in sorted
 * order and applied through modify. The names of touched fields are collected so the default rule
 * skips them.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.CompiledFieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class FieldMappingStage extends SimpleIndexStage<FieldMappingConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingStage.class);
  private static final String EMPTY_ARRAY[] = new String[0];

  @Override
  public PipelineDocument process(PipelineContext context,
                            FieldMappingConfig config,
                            PipelineDocument document,
                            StageCallback<PipelineDocument> callback) {
    Set<String> mappedFields = new HashSet<>();
    Set<String> originalFieldNames = document.getFieldNames();
    // The names are captured before any rule runs, so the default rule reaches only fields the
    // document had on entry, never fields created by the rules. Example: with fields a, b and c, a
    // non-regex keep rule on a and a default delete rule leave only a.
    String originalNames[] = originalFieldNames.toArray(EMPTY_ARRAY);
    Arrays.sort(originalNames);
    
    for (FieldMappingRule mappingRule : config.getMappings()) {
      CompiledFieldMappingRule rule = mappingRule.getCompiled();
      // Rules without a compiled form are skipped.
      if (rule == null) {
        continue;
      }
      if (!rule.regexSource) {
        // for non-regex rules we don't have to iterate over fields
        switch(rule.op) {
        case KEEP:
           mappedFields.add(rule.source);
           continue;
         case SET:
           document.setField(rule.source, renderTemplate(rule.target, document, context), "creator", "field-mapping");
           mappedFields.add(rule.source);
           continue;
         case ADD:
           document.addField(rule.source, renderTemplate(rule.target, document, context), "creator", "field-mapping");
           mappedFields.add(rule.source);
           continue;
         // Non-regex rules with any other operation drop out of the switch and are applied through
         // the name-matching loop below.
         default:
       // fall through
        }
      }
      // produce a sorted list of field names that we can iterate
      Set<String> fieldNames = document.getFieldNames();
      String names[] = fieldNames.toArray(new String[fieldNames.size()]);
      Arrays.sort(names);
      for (String name : names) {
        if (rule.matches(name)) {
          mappedFields.add(name);
          modify(name, rule, document, context);
        }
      }
    }
    // apply default rule to rest of fields
    if (config.getUnmapped() != null && config.getUnmapped().getCompiled() != null) {
      CompiledFieldMappingRule rule = config.getUnmapped().getCompiled();
      
      for (String name : originalNames) {
        if (!mappedFields.contains(name)) {
          modify(name, rule, document, context);
        }
      }
    }
    return document;
  }

  private void modify(String source, CompiledFieldMappingRule rule, PipelineDocument doc, PipelineContext context) {
    // The target name is resolved from the matched source name, and only copy and move use it; set
    // and add write the rendered rule target into the source field itself.
    String target = rule.getResolvedTarget(source);
    switch(rule.op) {
      case SET:
        doc.setField(source, renderTemplate(rule.target, doc, context), "creator", "field-mapping");
        break;
      case ADD:
        doc.addField(source, renderTemplate(rule.target, doc, context), "creator", "field-mapping");
        break;
      case COPY:
        // Copy adds one new field per source value, carrying over its metadata and annotations,
        // and does nothing when the target resolves to the source name.
        if (!source.equals(target)) {
          for (PipelineField field : doc.getFields(source)) {
            doc.addField(new PipelineField(target, field.getValue(), field.getMetadata(), field.getAnnotations()));
          }
        }
        break;
      case MOVE:
        if (!source.equals(target)) {
          // Each field object is renamed and added again under the target, after which the source
          // name is cleared.
          for (PipelineField field : doc.getFields(source)) {
            field.setName(target);
            doc.addField(field);
          }
          doc.removeFields(source);
        }
        break;
      case DELETE:
        doc.removeFields(source);
        break;
      // Keep leaves the field unchanged; its only effect is being recorded in the mapped set.
      case KEEP:
    }
  }

  @Override
  public Class<FieldMappingConfig> getStageConfigClass() {
    return FieldMappingConfig.class;
  }
}
