/*
 * Persists aggregation definitions as Jackson-serialized AggregationType items under
 * "/aggregations" through the ItemStore base. When the Curator component reports ready, init takes
 * its client and seeds a built-in "sessionize" aggregation, writing it only if no item with that
 * id exists yet. createSessionization is public and static, so callers can also get the definition
 * without touching the store.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.common.AggregatorConstants;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores aggregation definitions under "/aggregations" and registers the built-in sessionize aggregation.
 */
@AutoBindSingleton
@Singleton
public class AggregationStore extends ItemStore<AggregationType> {

  private static final Logger LOG = LoggerFactory.getLogger(AggregationStore.class);

  public static final String SESSIONIZE = "sessionize";

  @Inject
  public AggregationStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, "/aggregations",
      ItemReaders.newJacksonReader(mapper, AggregationType.class),
      ItemWriters.newJacksonWriter(mapper, AggregationType.class));
  }

  @Override
  @WhenReady
  public void init(CuratorComponent curator) {
    // The client is set before register runs, so the lookup and write below happen only after
    // readiness.
    this.curatorFramework = curator.get();
    register(createSessionization());
  }

  private void register(AggregationType a) {
    ItemReadStore.ItemAndVersion<AggregationType> item = getItem(a.id);
    // An existing "sessionize" item is left untouched, so a stored copy takes precedence over the
    // built-in definition on every start.
    if (item.isPresent()) {
      return;
    } else {
      try {
        putItem(a.id, a);
      } catch (ItemStoreException ise) {
        LOG.warn("Failed to register '" + a.id + "'", ise);
      }
    }
  }

  /**
   * @return a pre-defined AggregationType.
   */
  public static AggregationType createSessionization() {
    List<FunctionSpec> funcs = new ArrayList<>();
    FunctionSpec f;
    f = new FunctionSpec(
      SESSIONIZE,
      Collections.singletonList("timestamp_tdt"),
      "event:session_id_s",
      null);
    funcs.add(f);

    // The script spec emits every event under its key, passing the sessionized events through
    // unchanged.
    Map<String,Object> params = new HashMap<>();
    params.put("aggregateScript", "/* emit sessionized raw events: */\n" +
      "$.emit(key, event);");
    f = new FunctionSpec(
      "script",
      Collections.emptyList(),
      null,
      params);
    funcs.add(f);

    // A new map keeps the aggregation-level params to just finishScript; adding to the previous
    // map would also change the map already handed to the script spec.
    params = new HashMap<>();
    params.put("finishScript", "$.discardResult(key);");

    // Events are grouped by user_id_s, sorted by ascending timestamp over all time up to now and
    // run through the "special" aggregator; source events are kept, catch-up is on and no rollup
    // is produced.
    return new AggregationType.AggregationTypeBuilder()
      .setId("sessionize")
      .setGroupingFields(Arrays.asList("user_id_s"))
      .setSignalTypes(null)
      .setSelectQuery(null)
      .setSort("timestamp_tdt asc")
      .setTimeRange("[* TO NOW]")
      .setOutputPipeline(AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE)
      .setOutputCollection(null)
      .setRollupPipeline(null)
      .setRollupAggregator(null)
      .setAggregator("special")
      .setSourceRemove(false)
      .setSourceCatchup(true)
      .setOutputRollup(false)
      .setAggregates(funcs)
      .setParams(params)
      .build();
  }

}
