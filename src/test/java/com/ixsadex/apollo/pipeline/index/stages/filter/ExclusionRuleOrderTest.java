package com.ixsadex.apollo.pipeline.index.stages.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;

import org.junit.Test;

/**
 * For each value, the first exclusion rule whose list holds it decides: the value goes, or the
 * whole document.
 */
public class ExclusionRuleOrderTest {

  /** The document after the filters; null when dropped. Values of field "tags". */
  private static PipelineDocument filter(String filters, String... tags) throws Exception {
    // Filters are tried in the order listed.
    ExclusionListFilterConfig config = ObjectMapperFactory.create().readValue(
        "{\"type\":\"exclusion-filter\",\"filters\":[" + filters + "]}", ExclusionListFilterConfig.class);
    PipelineDocument doc = new PipelineDocument("d");
    for (String tag : tags) {
      doc.addField("tags", tag);
    }
    // A title holding draft shows that fields other than tags are untouched.
    doc.addField("title", "draft");
    return new ExclusionListFilterStage(null).process(new PipelineContext(), config, doc, IndexCamelPipeline.DEFAULT_CALLBACK);
  }

  /**
   * Values are compared without case by default, so this also removes Draft.
   */
  private static final String REMOVE_DRAFT = "{\"sourceField\":\"tags\",\"excludeValues\":[\"draft\"]}";
  /**
   * The source field Tags still reads the field tags, and draft matches Draft.
   */
  private static final String DROP_ON_DRAFT = "{\"sourceField\":\"Tags\",\"excludeValues\":[\"draft\",\"spam\"],\"skipDocument\":true}";

  @Test
  public void theFirstRuleHoldingAValueDecides() throws Exception {
    // removing the value comes first: the document stays, without it
    PipelineDocument kept = filter(REMOVE_DRAFT + "," + DROP_ON_DRAFT, "news", "Draft");
    assertEquals("[news]", kept.getFieldValues("tags").toString());
    assertEquals("[draft]", kept.getFieldValues("title").toString());
    // dropping comes first: the document goes
    assertNull(filter(DROP_ON_DRAFT + "," + REMOVE_DRAFT, "news", "Draft"));
    // a value only the later rule holds still drops it
    assertNull(filter(REMOVE_DRAFT + "," + DROP_ON_DRAFT, "news", "spam"));
    // a document whose values no rule holds passes whole
    assertEquals("[news, sports]", filter(REMOVE_DRAFT + "," + DROP_ON_DRAFT, "news", "sports").getFieldValues("tags").toString());
  }

  @Test
  public void caseAndPatternsChangeWhichValuesARuleHolds() throws Exception {
    String caseSensitive = "{\"sourceField\":\"tags\",\"excludeValues\":[\"Draft\"],\"caseSensitive\":true}";
    assertEquals("[draft]", filter(caseSensitive, "draft", "Draft").getFieldValues("tags").toString());
    // with a pattern, the group of its last match is compared
    String byPattern = "{\"sourceField\":\"tags\",\"excludeValues\":[\"draft\"],\"regexPattern\":{\"pattern\":\"(\\\\w+):(\\\\w+)\",\"group\":2}}";
    // Only the last match's group counts: x:final a:draft b:x ends on b:x and stays, while
    // status:draft ends on draft and goes.
    assertEquals("[draft:final, x:final a:draft b:x]", filter(byPattern, "status:draft", "draft:final", "x:final a:draft b:x").getFieldValues("tags").toString());
    // a group that took no part in the match leaves the value
    String optionalGroup = "{\"sourceField\":\"tags\",\"excludeValues\":[\"draft\"],\"regexPattern\":{\"pattern\":\"(x:)?(\\\\w+)\",\"group\":1}}";
    // Group 1 is absent when there is no x: prefix, so draft is kept.
    assertEquals("[draft]", filter(optionalGroup, "draft").getFieldValues("tags").toString());
  }
}
