package com.ixsadex.apollo.pipeline.index.stages.extract;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Which fields an extraction rule reads, and which entities a lookup rule finds in a text.
 */
public class ExtractionRuleMatchingTest {

  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();

  /** The sorted values of field target after the regex rule (sources, pattern) ran on the document. */
  private static List<String> regex(String sources, String pattern, PipelineDocument doc) throws Exception {
    // The pattern sits inside a JSON string, so backslashes are doubled twice: source a\\\\d is
    // the Java text a\\d and the regex a\d.
    RegexExtractionConfig config = MAPPER.readValue("{\"type\":\"regex-extractor\",\"rules\":[{\"source\":" + sources
        + ",\"target\":\"target\",\"pattern\":\"" + pattern + "\"}]}", RegexExtractionConfig.class);
    PipelineDocument out = new RegexExtractorStage().process(new PipelineContext(), config, doc, IndexCamelPipeline.DEFAULT_CALLBACK);
    return sorted(out.getFieldValues("target"));
  }

  /** The sorted entities the lookup rule with these inline entities finds in the text. */
  private static List<String> lookup(String entities, boolean caseSensitive, String text) throws Exception {
    LookupExtractionConfig config = MAPPER.readValue("{\"type\":\"lookup-extractor\",\"rules\":[{\"source\":[\"body\"],"
        + "\"target\":\"target\",\"additionalEntityMap\":{\"thing\":" + entities + "},\"caseSensitive\":" + caseSensitive + "}]}",
        LookupExtractionConfig.class);
    PipelineDocument doc = new PipelineDocument("d");
    doc.addField("body", text);
    PipelineDocument out = new LookupExtractorStage(null).process(new PipelineContext(), config, doc, IndexCamelPipeline.DEFAULT_CALLBACK);
    return sorted(out.getFieldValues("target"));
  }

  /**
   * Null, when there is no such field, gives an empty list; sorting makes the assertions
   * independent of extraction order.
   */
  private static List<String> sorted(List<Object> values) {
    List<String> sorted = new ArrayList<>();
    if (values != null) {
      for (Object value : values) {
        sorted.add(String.valueOf(value));
      }
    }
    Collections.sort(sorted);
    return sorted;
  }

  /**
   * Pairs of name and value; a repeated name adds another value to that field.
   */
  private static PipelineDocument doc(String... namesAndValues) {
    PipelineDocument doc = new PipelineDocument("d");
    for (int i = 0; i < namesAndValues.length; i += 2) {
      doc.addField(namesAndValues[i], namesAndValues[i + 1]);
    }
    return doc;
  }

  @Test
  public void aSourceIsARegexOverTheWholeFieldName() throws Exception {
    PipelineDocument doc = doc("body", "a1", "body_2", "a2", "mybody", "a3", "title", "a4");
    // The name body matches neither body_2 nor mybody: the source must cover the whole name.
    assertEquals("[a1]", regex("[\"body\"]", "a\\\\d", doc).toString());
    assertEquals("[a1, a2]", regex("[\"body.*\"]", "a\\\\d", doc("body", "a1", "body_2", "a2", "mybody", "a3")).toString());
    // Sources are alternatives: a field matching any of them is read.
    assertEquals("[a1, a3, a4]", regex("[\"title\", \".*body\"]", "a\\\\d", doc("body", "a1", "body_2", "a2", "mybody", "a3", "title", "a4")).toString());
    // every value of a matching field is read, and the extracted values are not read again
    assertEquals("[b1, b2, b3]", regex("[\".*\"]", "b\\\\d", doc("body", "b1 b2", "body", "b3")).toString());
    // Field names are matched case-sensitively.
    assertEquals("[]", regex("[\"Body\"]", "a\\\\d", doc("body", "a1")).toString());
  }

  @Test
  public void lookupEntitiesStartAndEndAtWordBoundaries() throws Exception {
    // New York is a prefix of New York City, for the overlap case below.
    String cities = "[\"Paris\", \"New York\", \"New York City\"]";
    // case-insensitive by default, the text's own spelling is kept
    assertEquals("[New york, PARIS]", lookup(cities, false, "PARIS and New york.").toString());
    // Case-sensitive: only the exact spelling counts.
    assertEquals("[Paris]", lookup(cities, true, "PARIS, paris and Paris").toString());
    // an entity is a whole word: none inside or at the start of a longer word
    assertEquals("[]", lookup(cities, false, "Parisian newspapers in Comparis").toString());
    // Punctuation and a possessive 's end a word, so both are found.
    assertEquals("[Paris, Paris]", lookup(cities, false, "Paris's streets (Paris)").toString());
    // overlapping entities from one start are all found
    assertEquals("[New York, New York City]", lookup(cities, false, "New York City").toString());
  }
}
