/*
 * Copies a pipeline document field by field, dropping each field whose value is in the exclusion
 * set of a rule whose source field matches the field name, ignoring case. A rule can instead
 * discard the whole document. Each rule's exclusion set is built once from a resource location
 * and/or inline values, then cached by rule. An optional regex narrows the compared text to a
 * group of the last match. Case-insensitive rules store lower-cased entries and compare the
 * lower-cased value.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig.ExclusionFilterRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class ExclusionListFilterStage extends SimpleIndexStage<ExclusionListFilterConfig> {

  private static final Logger log = LoggerFactory.getLogger(ExclusionListFilterStage.class);
  private final ResourceLoader loader;


  @Inject
  public ExclusionListFilterStage(ResourceLoader loader) {
    this.loader = loader;
  }

  /**
   * The cache has no size or expiry bound, so each distinct rule's set stays loaded for the life
   * of the stage instance, and reuse depends on the rule's equals and hashCode.
   */
  private final LoadingCache<ExclusionFilterRule, Set<String>> exclusionFilterCache = CacheBuilder.newBuilder().build(new CacheLoader<ExclusionFilterRule, Set<String>>() {
    @Override
    public Set<String> load(ExclusionFilterRule key) throws Exception {
      return loadExcludesList(key);
    }
  });

  @Override
  public PipelineDocument process(PipelineContext context, ExclusionListFilterConfig config,
                                  PipelineDocument document, StageCallback<PipelineDocument> callback) {

    // Kept fields go into a new document carrying the original id and metadata, and that new
    // document is returned; the input document's fields are not touched.
    PipelineDocument tempDocument = new PipelineDocument();
    tempDocument.setId(document.getId());
    tempDocument.setMetadata(document.getMetadata());

    for (String name : document.getFieldNames()) {
      for (PipelineField field : document.getFields(name)) {
        // Set once any rule excludes this value; the break then stops checking further rules for
        // the field.
        boolean removeField = false;
        for (ExclusionFilterRule rule : config.getFilters()) {
          if (rule.getSourceField().equalsIgnoreCase(name)) {

            Set<String> excludes = null;
            try {
              excludes = exclusionFilterCache.get(rule);
            } catch (ExecutionException e) {
              // An IOException from loading the list arrives wrapped in ExecutionException and is
              // rethrown unchecked, failing the whole document.
              throw new RuntimeException(e);
            }

            // The list is loaded before this check, so even a null value forces its rule's list to
            // load; a null value skips only this rule, and the field can still be kept.
            if (field.getValue() == null) {
              continue;
            }
            String value = String.valueOf(field.getValue());

            if (rule.getRegexPattern() != null) {
              Matcher matcher = rule.getRegexPattern().getPattern().matcher(value);
              // Each find overwrites value, so the last match wins: pattern "id=(\d+)" with group
              // 1 on "id=7 id=9" leaves "9". With no match, the full text is compared.
              while (matcher.find()) {
                value = matcher.group(rule.getRegexPattern().getGroup());
              }
              // A group that took no part in the last match skips this rule, as a null value does.
              if (value == null) {
                continue;
              }
            }

            // For a case-insensitive rule, value "Foo" is lower-cased to "foo" and matches a list
            // entry written as "FOO", since entries were lower-cased when loaded.
            if ((rule.getCaseSensitive() && excludes.contains(value)) ||
                (!rule.getCaseSensitive() && excludes.contains(value.toLowerCase()))) {

              removeField = true;
              if (rule.getSkipDocument()) {
                log.debug("Discarding the pipeline document " + document.getId() + "in filter-exclusion-stage: " + config.getId());
                // Reports "skip.doc" and returns null, so no document is returned, whether fields
                // came before or after this one.
                callback.report(document, "skip.doc", this, context, config);

                return null;
              }
              break;
            }
          }
        }
        if (!removeField) {
          tempDocument.addField(field);
        }
      }
    }

    return tempDocument;
  }

  @Override
  public Class<ExclusionListFilterConfig> getStageConfigClass() {
    return ExclusionListFilterConfig.class;
  }

  /**
   * Returns the union of the resource's lines and the inline values, lower-cased when the rule is
   * case-insensitive; a missing resource throws NotFoundException, and an empty union throws
   * IllegalArgumentException.
   */
  private Set<String> loadExcludesList(ExclusionFilterRule rule) throws IOException, NotFoundException {

    final Set<String> excludes = new HashSet<>();

    // If there is something in the location
    if (rule.getLocation() != null) {
      if (!loader.exists(rule.getLocation())) {
        log.error("Could not locate resource: " + rule.getLocation());
        throw new NotFoundException("Could not locate resource: " + rule.getLocation());
      }

      final InputStream is = loader.get(rule.getLocation());
      final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      String line;
      // Each line is stored exactly as read, without trimming, so surrounding spaces must match
      // the field value.
      while ((line = br.readLine()) != null) {

        if (rule.getCaseSensitive()) {
          excludes.add(line);
          continue;
        }
        excludes.add(line.toLowerCase());
      }
      br.close();
      is.close();
    }

    if (rule.getExcludeValues() != null) {
      List<String> excludeValues = rule.getExcludeValues();
      for (String excludeValue : excludeValues) {

        if (rule.getCaseSensitive()) {
          excludes.add(excludeValue);
          continue;
        }
        excludes.add(excludeValue.toLowerCase());
      }
    }

    // Rejects a rule that ends up with no entries, including one whose resource is empty and that
    // has no inline values.
    if (excludes.size() == 0) {
      throw new IllegalArgumentException("Nothing in the excludes list. Exclusion values are not defined in the 'excludeValues' list or the exclude blob name in 'location'");
    }
    return excludes;
  }
}
