/*
 * Checks aggregation function families, session splitting, click weighting, the special-fields
 * copy and the refusal of unknown names, all on small hand-made event sets. Each run builds an
 * AggregationContext from a definition written as JSON with single quotes, fixes its reference
 * time to NOW and installs a collector that records what is emitted. It then streams the events
 * through a SolrJCallback wrapping an aggregator that the shared factory creates by name. Tests
 * read the recorded PipelineDocuments, usually keyed by their group g.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The rules the aggregation jobs rest on: each function family's result on a small set of events,
 * session splitting, the click weight and the special-fields copy, and the refusal of an unknown
 * function or aggregator. Events go through the worker's own path: SolrJCallback feeding an
 * aggregator of AggregatorFactory, with the function and aggregator builders found by the loading
 * modules.
 */
public class AggregationFunctionsTest {

  /**
   * Built once for the whole class, so every test shares one injector and one factory; the two
   * modules register the function and aggregator types that the factory and the function builder
   * look up by name.
   */
  private static final Injector INJECTOR = Guice.createInjector(new AggregatorFunctionLoadingModule(), new AggregatorLoadingModule());
  private static final AggregatorFactory AGGREGATORS = INJECTOR.getInstance(AggregatorFactory.class);
  /**
   * Fixed reference time set on every context, so age-dependent results such as the click decay do
   * not change between runs; event timestamps are given as offsets from it.
   */
  private static final long NOW = 1736510400000L; // 2025-01-10T12:00:00Z
  private static final long MINUTE = 60000L;

  /**
   * Counter behind the generated event ids; it is static and never reset, so ids keep rising
   * across tests and events stay distinct within one run.
   */
  private static int ids;

  /** An event with the given fields, as the worker reads it from Solr. */
  private static SolrDocument event(Object... fieldsAndValues) {
    SolrDocument doc = new SolrDocument();
    doc.setField("id", "e" + (++ids));
    // Arguments come in name, value pairs; an odd count makes the last read go past the end of the
    // array.
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      doc.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    return doc;
  }

  private static AggregationType type(String json) throws Exception {
    // Each single quote becomes a double quote before Jackson reads it, so a script's \' (written
    // \\' in the Java string) becomes \", an escaped quote inside the JSON string value.
    return new ObjectMapper().readValue(json.replace('\'', '"'), AggregationType.class);
  }

  /** Definition grouping on g with these aggregates (JSON with ' for "). */
  private static AggregationType grouped(String aggregates) throws Exception {
    return type("{'id':'t','groupingFields':['g'],'aggregates':[" + aggregates + "]}");
  }

  /** Runs the events, sorted by group, through the named aggregator; answers what it emitted. */
  private static List<PipelineDocument> aggregate(String aggregator, AggregationType type, SolrDocument... events) {
    AggregationContext context = new AggregationContext(type);
    // The reference time goes on the context before the aggregator is created from it.
    context.setReferenceTime(NOW);
    final List<PipelineDocument> emitted = new ArrayList<>();
    context.setCollector(new AggregationCollector(context) {
      @Override
      protected void doEmit(String key, Aggregatable result) {
        // The cast expects each emitted result to be a PipelineDocument, as newInstance creates
        // and as the events emitted by scripts are in these tests; results stay in emission order.
        emitted.add((PipelineDocument) result);
      }

      @Override
      public Aggregatable newInstance() {
        return new PipelineDocument();
      }

      // Nothing to release; emitted results are already in the list.
      @Override
      public void finish() {
      }
    });
    SolrJCallback callback = new SolrJCallback(AGGREGATORS.create(aggregator, context));
    // Announces the stream the way SolrJ does: number found equal to the event count, start offset
    // 0, no maximum score.
    callback.streamDocListInfo(events.length, 0, null);
    for (SolrDocument event : events) {
      callback.streamSolrDocument(event);
    }
    // The list is read only after finish, so whatever the aggregator emits when the stream ends is
    // included.
    callback.finish();
    return emitted;
  }

  /** The results of a simple aggregation, by their group g. */
  private static Map<Object, PipelineDocument> byGroup(AggregationType type, SolrDocument... events) {
    Map<Object, PipelineDocument> results = new HashMap<>();
    for (PipelineDocument result : aggregate("simple", type, events)) {
      // Keyed by the first g value; a second result for the same group would replace the first.
      results.put(result.getFirstFieldValue("g"), result);
    }
    return results;
  }

  private static String spec(String type, String source, String target, String params) {
    // Function spec with one source field; params is pasted in raw, so "" gives an empty object:
    // spec("sum", "v_d", "s_d", "") yields
    // {'type':'sum','sourceFields':['v_d'],'targetField':'s_d','params':{}}.
    return "{'type':'" + type + "','sourceFields':['" + source + "'],'targetField':'" + target + "','params':{" + params + "}}";
  }

  private static double number(PipelineDocument doc, String field) {
    // Reads any numeric type, Integer, Long or Double, as a double; an absent field ends in a
    // NullPointerException.
    return ((Number) doc.getFirstFieldValue(field)).doubleValue();
  }

  @Test
  public void simpleStatisticsOverTheValuesOfEachGroup() throws Exception {
    String aggregates = "";
    // One function of each kind, all reading v_d and writing to the function name plus _d; the
    // comma goes only between specs.
    for (String f : new String[] {"count", "mean", "geoMean", "stddev", "max", "min", "sum", "sumOfLogs", "sumOfSquares", "variance"}) {
      aggregates += (aggregates.isEmpty() ? "" : ",") + spec(f, "v_d", f + "_d", "");
    }
    Map<Object, PipelineDocument> r = byGroup(grouped(aggregates),
        event("g", "a", "v_d", 2.0), event("g", "a", "v_d", 4.0), event("g", "a", "v_d", 8.0), event("g", "b", "v_d", 5.0));
    // Group a holds 2, 4 and 8: sum 14, mean 14/3, geometric mean the cube root of 64 = 4, sum of
    // squares 4 + 16 + 64 = 84, sum of logs ln 64.
    PipelineDocument a = r.get("a");
    // count also writes an integer count_i beside the requested count_d target.
    assertEquals(3, a.getFirstFieldValue("count_i"));
    assertEquals(3.0, number(a, "count_d"), 0);
    assertEquals(14.0 / 3, number(a, "mean_d"), 1e-9);
    assertEquals(4.0, number(a, "geoMean_d"), 1e-9);
    // Sample variance with n-1: squared deviations from 14/3 sum to 56/3, halved gives 9.333; the
    // standard deviation is its square root, 3.0551.
    assertEquals(9.333333333, number(a, "variance_d"), 1e-6);
    assertEquals(3.055050463, number(a, "stddev_d"), 1e-6);
    assertEquals(8.0, number(a, "max_d"), 0);
    assertEquals(2.0, number(a, "min_d"), 0);
    assertEquals(14.0, number(a, "sum_d"), 0);
    assertEquals(Math.log(64), number(a, "sumOfLogs_d"), 1e-9);
    assertEquals(84.0, number(a, "sumOfSquares_d"), 0);
    // Group b, with a single event, is computed apart from a.
    assertEquals(5.0, number(r.get("b"), "sum_d"), 0);
    assertEquals(1, r.get("b").getFirstFieldValue("count_i"));
  }

  @Test
  public void quantilesAndHistogram() throws Exception {
    // Quantile results go to fields prefixed by their index; with 'quantiles':2, index 0 equals
    // the minimum and index 2 the maximum of 1, 1, 3, 5.
    Map<Object, PipelineDocument> r = byGroup(grouped(spec("quantiles", "v_d", "q_d", "'quantiles':2") + ","
            + spec("histogram", "v_d", "h_ds", "")),
        event("g", "a", "v_d", 1.0), event("g", "a", "v_d", 1.0), event("g", "a", "v_d", 3.0), event("g", "a", "v_d", 5.0));
    PipelineDocument a = r.get("a");
    assertEquals(1.0, number(a, "0.q_d"), 0);
    assertEquals(5.0, number(a, "2.q_d"), 0);
    // Each distinct value here forms its own bin: means 1, 3, 5 in ascending order, counts 2, 1,
    // 1, under the means. and counts. prefixes.
    assertEquals(Arrays.<Object>asList(1.0, 3.0, 5.0), a.getFieldValues("means.h_ds"));
    assertEquals(Arrays.<Object>asList(2, 1, 1), a.getFieldValues("counts.h_ds"));
  }

  @Test
  public void topkAndCardinality() throws Exception {
    // x occurs three times, y twice, z once: with 'k':2 the top values are x and y, and the
    // cardinality is 3 distinct values.
    Map<Object, PipelineDocument> r = byGroup(grouped(spec("topk", "q_s", "top_ss", "'k':2") + "," + spec("cardinality", "q_s", "n_l", "")),
        event("g", "a", "q_s", "x"), event("g", "a", "q_s", "y"), event("g", "a", "q_s", "x"),
        event("g", "a", "q_s", "z"), event("g", "a", "q_s", "x"), event("g", "a", "q_s", "y"));
    PipelineDocument a = r.get("a");
    assertEquals(Arrays.<Object>asList("x", "y"), a.getFieldValues("values.top_ss"));
    // Counts come back as longs, not ints.
    assertEquals(Arrays.<Object>asList(3L, 2L), a.getFieldValues("counts.top_ss"));
    assertEquals(3L, a.getFirstFieldValue("n_l"));
  }

  @Test
  public void kurtosisAndSkewnessNeedEnoughValues() throws Exception {
    Map<Object, PipelineDocument> r = byGroup(grouped(spec("kurtosis", "v_d", "k_d", "") + "," + spec("skewness", "v_d", "s_d", "")),
        event("g", "a", "v_d", 1.0), event("g", "a", "v_d", 2.0), event("g", "a", "v_d", 3.0), event("g", "a", "v_d", 10.0),
        event("g", "b", "v_d", 1.0), event("g", "b", "v_d", 2.0), event("g", "b", "v_d", 4.0));
    // For 1, 2, 3, 10 (mean 4) the bias-corrected sample excess kurtosis is 20/6 * 1394/(50/3)^2 -
    // 27/2 = 3.228, and the skewness 4/6 * 180/(50/3)^1.5 = 1.7636.
    assertEquals(3.228, number(r.get("a"), "k_d"), 1e-9);
    assertEquals(1.7636326148, number(r.get("a"), "s_d"), 1e-9);
    // kurtosis wants more than three values, skewness three
    assertNull(r.get("b").getFirstFieldValue("k_d"));
    // For 1, 2, 4: 3/2 * (20/9)/(7/3)^1.5 = 0.9352.
    assertEquals(0.935219529, number(r.get("b"), "s_d"), 1e-6);
  }

  @Test
  public void scriptAndExpressionFunctions() throws Exception {
    // The script function keeps a running sum in n_d, starting from 0 when unset, and writes the
    // group key at finish; the expr function sees its own previous result as value, null at first.
    Map<Object, PipelineDocument> r = byGroup(grouped(
        "{'type':'script','params':{'aggregateScript':'result.setField(\\'n_d\\', (result.getFirstFieldValue(\\'n_d\\') || 0) + event.getFirstFieldValue(\\'v_d\\'))',"
            + "'finishScript':'result.setField(\\'done_s\\', key)'}},"
            + spec("expr", "v_d", "e_d", "'expr':'(value == null ? 0 : value) + v_d * 2'")),
        event("g", "a", "v_d", 1.0), event("g", "a", "v_d", 2.0));
    PipelineDocument a = r.get("a");
    assertEquals(3.0, number(a, "n_d"), 0);
    // Expression: 0 + 1*2 = 2 on the first event, then 2 + 2*2 = 6; the script sum is 1 + 2 = 3.
    assertEquals(6.0, number(a, "e_d"), 0);
    // The key reaches scripts as a map of grouping field to value, printed {g=a}.
    assertEquals("{g=a}", a.getFirstFieldValue("done_s"));
  }

  @Test
  public void statisticsIntoTheEventCarryTheRunningValue() throws Exception {
    // An event: prefix writes the target into the event instead of the result, and the script then
    // emits each event, so the list holds the three events in order with the values as they stood
    // after each one.
    List<PipelineDocument> events = aggregate("simple", grouped(spec("sum", "v_d", "event:s_d", "") + ","
            + spec("skewness", "v_d", "event:k_d", "") + ",{'type':'script','params':{'aggregateScript':'$.emit(key, event)'}}"),
        event("g", "a", "v_d", 2.0), event("g", "a", "v_d", 3.0), event("g", "a", "v_d", 7.0));
    assertEquals(2.0, events.get(0).getFirstFieldValue("s_d"));
    // Running sum: 2, then 2 + 3 = 5.
    assertEquals(5.0, events.get(1).getFirstFieldValue("s_d"));
    // Skewness over 2, 3, 7 (mean 4): 3/2 * 18/7^1.5 = 1.4579.
    assertEquals(1.457862967, number(events.get(2), "k_d"), 1e-6);
  }

  @Test
  public void startScriptsSeeTheKeyOfTheResultTheyStart() throws Exception {
    // A start script is set both in the definition's params and on a script function;
    // aggregateScript '0' only evaluates a constant.
    AggregationType type = type("{'id':'t','groupingFields':['g'],'params':{'startScript':'$.getResult(key).setField(\\'k_s\\', key)','aggregateScript':'0'},"
        + "'aggregates':[{'type':'script','params':{'startScript':'$.getResult(key).setField(\\'f_s\\', key)','aggregateScript':'0'}}]}");
    // Checking b, the second group, shows the start scripts get the new group's key and not the
    // one before it.
    PipelineDocument b = byGroup(type, event("g", "a"), event("g", "b")).get("b");
    assertEquals("{g=b}", b.getFirstFieldValue("k_s"));
    assertEquals("{g=b}", b.getFirstFieldValue("f_s"));
  }

  @Test
  public void replaceAndSplit() throws Exception {
    // 'o+' replaces each run of o's: Shoes gives Sh0es, Boots gives B0ts. The split regex, four
    // backslashes in Java and two in the JSON, arrives as \s+.
    Map<Object, PipelineDocument> r = byGroup(grouped(spec("replace", "q_s", "r_ss", "'regex':'o+','replace':'0'") + ","
            + spec("split", "q_s", "w_ss", "'regex':'\\\\s+','lower':true")),
        event("g", "a", "q_s", "Red Shoes"), event("g", "a", "q_s", "Boots"));
    PipelineDocument a = r.get("a");
    // Each function's result is one list over all events in event order; split with lower
    // lowercases the words of both values into it.
    assertEquals(Arrays.asList("Red Sh0es", "B0ts"), a.getFirstFieldValue("r_ss"));
    assertEquals(Arrays.asList("red", "shoes", "boots"), a.getFirstFieldValue("w_ss"));
  }

  @Test
  public void sigmoidOfTheSumOrSumOfSigmoids() throws Exception {
    // The sigmoid here is tanh: by default tanh of the sum 0.5 + 0.5 = 1; with intercept 1, weight
    // 2 and slope 0.5 it is 1 + 2 * tanh(0.5 * 1); with final false each value goes through tanh
    // and the results add, 2 * tanh(0.5).
    Map<Object, PipelineDocument> r = byGroup(grouped(spec("sigmoid", "v_d", "final_d", "") + ","
            + spec("sigmoid", "v_d", "scaled_d", "'intercept':1,'weight':2,'slope':0.5") + ","
            + spec("sigmoid", "v_d", "each_d", "'final':false")),
        event("g", "a", "v_d", 0.5), event("g", "a", "v_d", 0.5));
    PipelineDocument a = r.get("a");
    assertEquals(Math.tanh(1), number(a, "final_d"), 1e-12);
    assertEquals(1 + 2 * Math.tanh(0.5), number(a, "scaled_d"), 1e-12);
    assertEquals(2 * Math.tanh(0.5), number(a, "each_d"), 1e-12);
  }

  @Test
  public void sessionizeSplitsEachUsersEventsAfterTheTimeout() throws Exception {
    // the seeded definition: sessionize into the events, then a script emits each event
    AggregationType seeded = AggregationStore.createSessionization();
    // The aggregator name comes from the seeded definition itself.
    List<PipelineDocument> events = aggregate(seeded.aggregator, seeded,
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW)),
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 4 * MINUTE)),
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 10 * MINUTE)),
        event("user_id_s", "u2", "timestamp_tdt", new Date(NOW + 11 * MINUTE)));
    List<Object> sessions = new ArrayList<>();
    for (PipelineDocument event : events) {
      sessions.add(event.getFirstFieldValue("session_id_s"));
    }
    // u1's first two events, four minutes apart, share a session; the six-minute gap before the
    // third starts a new one, and u2's event gets its own.
    assertEquals(4, sessions.size());
    assertEquals(sessions.get(0), sessions.get(1));
    assertNotEquals(sessions.get(1), sessions.get(2));
    assertNotEquals(sessions.get(2), sessions.get(3));

    // sequential sessions of one id, with a timeout of one minute
    List<PipelineDocument> sequential = aggregate("special", type("{'id':'t','groupingFields':['user_id_s'],'aggregates':["
            + spec("sessionize", "timestamp_tdt", "event:s_s", "'timeout':60000,'sequential':true")
            + ",{'type':'script','params':{'aggregateScript':'$.emit(key, event)'}}]}"),
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW)),
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 2 * MINUTE)),
        event("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 4 * MINUTE)));
    // With a one-minute timeout each two-minute gap starts a new session; sequential ids add _1,
    // _2 to the first session's id.
    String first = (String) sequential.get(0).getFirstFieldValue("s_s");
    assertEquals(first + "_1", sequential.get(1).getFirstFieldValue("s_s"));
    assertEquals(first + "_2", sequential.get(2).getFirstFieldValue("s_s"));
  }

  @Test
  public void clickWeightDecaysWithAgeAndScalesWithPositionAndCount() throws Exception {
    // half-life one hour; default weight 0.1
    AggregationType click = type("{'id':'t','groupingFields':['doc_id_s'],'parameters':[{'key':'halfLife','value':'3600'}]}");
    // The expected weight is written as three shares: 0.05 for the unpositioned event an hour old,
    // the default 0.1 halved once; 0.07 for position 1 at NOW; and 0.12 twice for position 3 with
    // count_i 2.
    List<PipelineDocument> results = aggregate("click", click,
        event("doc_id_s", "d1", "timestamp_tdt", new Date(NOW - 60 * MINUTE)),
        event("doc_id_s", "d1", "timestamp_tdt", new Date(NOW), "params.position_s", "1"),
        event("doc_id_s", "d1", "timestamp_tdt", new Date(NOW), "params.position_s", "3", "count_i", 2));
    // One group, d1, so one result.
    PipelineDocument d1 = results.get(0);
    assertEquals(0.05 + 0.07 + 2 * 0.12, number(d1, "weight_d"), 1e-6);
  }

  @Test
  public void specialFieldsAggregatorSumsNumbersCollectsOtherValuesAndSkipsSpecialFields() throws Exception {
    // specialFields names fields that are not copied to the result.
    AggregationType special = type("{'id':'t','groupingFields':['g'],'parameters':[{'key':'specialFields','value':'skip_s'}]}");
    PipelineDocument a = aggregate("special", special,
        event("g", "a", "v_d", 1.5, "u_s", "x", "skip_s", "p"),
        event("g", "a", "v_d", 2.5, "u_s", "y", "skip_s", "q"),
        event("g", "a", "u_s", "x")).get(0);
    // Numbers add: 1.5 + 2.5 = 4; the third event has no v_d.
    assertEquals(4.0, number(a, "v_d"), 0);
    // Strings are collected once each: x, y, x gives x, y.
    assertEquals(Arrays.<Object>asList("x", "y"), a.getFieldValues("u_s"));
    assertFalse(a.hasField("skip_s"));
  }

  @Test
  public void anUnknownFunctionIsRefusedAndSkippedAndAnUnknownAggregatorIsNotBuilt() throws Exception {
    AggregationType type = grouped(spec("median", "v_d", "m_d", "") + "," + spec("noop", "v_d", "n_d", "") + "," + spec("sum", "v_d", "s_d", ""));
    try {
      // Building the median function directly throws.
      INJECTOR.getInstance(AggregatorFunctionFactory.class).buildFunction(type.aggregates.get(0), new AggregationContext(type));
      fail("median is no function");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Function type 'median' not supported"));
    }
    // Aggregation still runs: median and noop write nothing, and sum gives 2 + 3 = 5.
    PipelineDocument a = byGroup(type, event("g", "a", "v_d", 2.0), event("g", "a", "v_d", 3.0)).get("a");
    assertEquals(5.0, number(a, "s_d"), 0);
    assertFalse(a.hasField("m_d") || a.hasField("n_d"));

    // An unknown aggregator name gives null, not an exception; the factory also maps a class name
    // back to its registered name.
    assertNull(AGGREGATORS.create("nosuch", new AggregationContext(type)));
    assertEquals("click", AGGREGATORS.getRegisteredName("com.ixsadex.apollo.service.aggregation.aggregators.ClickAggregator"));
  }
}
