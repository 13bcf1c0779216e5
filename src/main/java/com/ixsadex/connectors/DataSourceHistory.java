/*
 * Tracks per-data-source run history and checkpoints. Each finished job's status map is saved as a
 * HistoryEvent under the "connectors" item type in the HistoryStore and is also folded by
 * aggregate into in-memory cumulative counters keyed by data source id; init rebuilds those
 * counters from the stored events when the component is ready. Checkpoints go to a separate
 * CheckpointStore. Store errors are logged, not thrown, so reads fall back to null or empty
 * results.
 */
package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.utils.StringUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles tracking datasource/job status statistics.
 */
@Singleton
@AutoBindSingleton
public class DataSourceHistory {

  private static final Logger LOG = LoggerFactory.getLogger(DataSourceHistory.class);

  /**
   * Every cumulative entry starts with these two keys; other keys come from a job's "counters"
   * map.
   */
  public static final String totalRuns = "total_runs";
  public static final String totalTime = "total_time";

  // datasource id -> Maps
  public Map<String, Map<String, Object>> cumulativeHistory = new HashMap<String, Map<String, Object>>();

  private HistoryStore store;
  private CheckpointStore cStore;


  @Inject
  public DataSourceHistory(
          final HistoryStore store,
          final CheckpointStore cStore) {
    this.store = store;
    this.cStore = cStore;
  }

  @WhenReady
  public void init(HistoryStore store, CheckpointStore cstore) {
    // Replays each stored event through aggregate so the counters reflect the persisted history.
    initCumulativeHistory();
  }

  private void initCumulativeHistory() {
    try {
      List<String> items = store.listAllItemHistory("connectors");
      if (items == null) {
        return;
      }
      for (String item : items) {
        History h = store.getItemHistory("connectors", item);
        for (HistoryEvent he : h) {
          aggregate(item, he.details);
        }
      }
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
    }
  }

  /**
   * Null values are dropped, the rest become longs, and missing totals are filled with 0; an
   * unknown key yields total_runs=0 and total_time=0. Values must be Numbers or the cast fails.
   */
  public synchronized Map<String, Object> getCumulativeHistory(String key) {
    Map<String, Object> res = cumulativeHistory.get(key);
    Map<String, Object> empty = DataSourceHistory.initEmptyItem();
    if (res == null) {
      return Collections.unmodifiableMap(empty);
    }
    Map<String, Object> processed = new HashMap<String, Object>();
    for (Map.Entry<String, Object> e : res.entrySet()) {
      if (e.getValue() == null) {
        continue;
      }
      processed.put(e.getKey(), ((Number)e.getValue()).longValue());
    }
    // add empty items that potentially missing
    for (String item : empty.keySet()) {
      if (processed.get(item) == null) {
        processed.put(item, 0L);
      }
    }
    return Collections.unmodifiableMap(processed);
  }

  /**
   * The in-memory totals are removed even when clearing the store fails.
   */
  public synchronized void removeHistory(String key) {
    try {
      store.clearItemHistory("connectors", key);
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
    }
    cumulativeHistory.remove(key);
  }

  /**
   * Returns each event's details map in History iteration order, or an empty list when there is no
   * history or the store fails.
   */
  public List<Map<String, Object>> getHistory(String key) {
    try {
      History h = store.getItemHistory("connectors", key);
      if (h == null) {
        return Collections.emptyList();
      }
      List<Map<String, Object>> res = new LinkedList<Map<String, Object>>();
      for (HistoryEvent he : h) {
        res.add(he.details);
      }
      return res;
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
      return Collections.emptyList();
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
      return Collections.emptyList();
    }
  }


  /**
   * A date that fails to parse leaves its bound null, and if the start fails the end is not
   * parsed; the event is still saved and aggregated.
   */
  public synchronized void addHistory(String key, Map<String, Object> info) {
    Date start = null;
    Date end = null;
    try {
      String startDate = (String)info.get("crawl_started");
      if (startDate != null) {
        start = StringUtils.parseDate(startDate);
      }
      String endDate = (String)info.get("crawl_stopped");
      if (endDate != null) {
        end = StringUtils.parseDate(endDate);
      }
    } catch (ParseException e1) {
      LOG.warn("Error parsing crawl start/end time", e1);
    }
    HistoryEvent he = new HistoryEvent(start, end, "connectors", "datasource", "ok", info, null);
    try {
      store.addItemHistory("connectors", key, he);
    } catch (RESTError e) {
      LOG.warn("Error saving history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error saving history", e);
    }
    // Runs even when the store write failed, so the in-memory totals still count this run.
    aggregate(key, info);
  }

  public void storeCheckpoint(String dsId, Checkpoint checkpoint) {
    try {
      cStore.putItem(dsId, checkpoint);
    } catch (ItemStoreException e) {
      LOG.warn("Error storing checkpoint dsId=" + dsId + ", checkpoint=" + checkpoint, e);
    }
  }

  /**
   * Null means either no stored checkpoint or a store error.
   */
  public Checkpoint getCheckpoint(String dsId) {
    try {
      ItemReadStore.ItemAndVersion<Checkpoint> item = cStore.getItem(dsId);
      if (!item.isPresent()) {
        return null;
      }
      return item.get();
    } catch (ItemStoreException e) {
      LOG.warn("Error retrieving checkpoint dsId=" + dsId, e);
      return null;
    }
  }

  public void removeCheckpoint(String dsId) {
    try {
      cStore.deleteItem(dsId);
    } catch (ItemStoreException e) {
      LOG.warn("Error removing checkpoint dsId=" + dsId, e);
    }
  }

  /**
   * Example: totals {total_runs=2, total_time=5000}, a run from 10:00:00 to 10:00:03 with counters
   * {docs=7} gives total_runs=3, total_time=8000 and docs increased by 7.
   */
  public void aggregate(String key, Map<String, Object> item) {
    Map<String, Object> cumulativeCounters = cumulativeHistory.get(key);
    if (cumulativeCounters == null) { // add empty
      cumulativeCounters = initEmptyItem();
      cumulativeHistory.put(key, cumulativeCounters);
    }
    // increase counters
    cumulativeCounters.put(totalRuns, ((Number)cumulativeCounters.get(totalRuns)).longValue() + 1);
    // A parse failure skips only the time total; the run is still counted.
    if (item.get("crawl_started") != null && item.get("crawl_stopped") != null) {
      try {
        long crawlStarted = StringUtils.parseDate((String)item.get("crawl_started")).getTime();
        long crawlStopped = StringUtils.parseDate((String)item.get("crawl_stopped")).getTime();
        cumulativeCounters.put(totalTime, ((Number)cumulativeCounters.get(totalTime)).longValue() + (crawlStopped - crawlStarted));
      } catch (ParseException e) {
        // ignore
      }
    }
    // process counters
    Map<String, Object> m = (Map<String, Object>)item.get("counters");
    if (m == null) {
      return;
    }
    // A null counter value counts as 0; a non-Number value fails the cast.
    for (Map.Entry<String, Object> e : m.entrySet()) {
      Number oldVal = (Number)cumulativeCounters.get(e.getKey());
      long oldValue = oldVal != null ? oldVal.longValue() : 0L;
      Number newVal = (Number)e.getValue();
      long newValue = newVal != null ? newVal.longValue() : 0L;
      cumulativeCounters.put(e.getKey(), oldValue + newValue);
    }
  }

  /**
   * Returns a new mutable map each call, so callers may change it freely.
   */
  public static Map<String, Object> initEmptyItem() {
    Map<String, Object> res = new HashMap<String, Object>();
    res.put(totalRuns, 0L);
    res.put(totalTime, 0L);
    return res;
  }

}
