package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Event history kept in ZooKeeper: a service's own history at /history/services/&lt;service&gt;
 * and the history of each of its items at /history/items/&lt;service&gt;/&lt;item&gt;, each a JSON
 * History of at most {@link #MAX_EVENTS} events, the oldest being dropped. A history that does not
 * exist is returned as null. Usable once its @WhenReady init ran; before that every method throws
 * IllegalStateException. Storage failures are thrown as ItemStoreException.
 */
@Singleton
public class HistoryStore {

  public static final String SERVICES_PATH = "/history/services";
  public static final String ITEMS_PATH = "/history/items/{service}";

  /**
   * Keeps a history well below ZooKeeper's 1 MB node size limit.
   */
  public static final int MAX_EVENTS = 100;

  private static final int MAX_ATTEMPTS = 10;

  private final MetricRegistry metricRegistry;
  private final ItemReader<History> reader;
  private final ItemWriter<History> writer;
  /**
   * Volatile because init sets these on one thread and request threads read them; both stay null
   * until init has run.
   */
  private volatile ItemStore<History> serviceStore;
  private volatile ItemStore<History> itemStore;

  @Inject
  public HistoryStore(MetricRegistry metricRegistry, ObjectMapper mapper) {
    this.metricRegistry = metricRegistry;
    reader = ItemReaders.newJacksonReader(mapper, History.class);
    writer = ItemWriters.newJacksonWriter(mapper, History.class);
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    serviceStore = new ItemStore<>(curator.get(), metricRegistry, SERVICES_PATH, reader, writer);
    itemStore = new ItemStore<>(curator.get(), metricRegistry, ITEMS_PATH, reader, writer);
  }

  public void addServiceHistory(String service, HistoryEvent event) throws RESTError {
    // Service histories have no URI parameters, so an empty map is passed.
    add(services(), service, new HashMap<String, Object>(), event);
  }

  public History getServiceHistory(String service) throws RESTError {
    return services().getItem(service).orNull();
  }

  public void clearServiceHistory(String service) throws RESTError {
    services().deleteItem(service);
  }

  /**
   * The services that have a history of their own.
   */
  public List<String> listAllServiceHistory() throws RESTError {
    return services().listItems();
  }

  public void clearAllServiceHistory() throws RESTError {
    services().deleteAllItems();
  }

  public void addItemHistory(String service, String item, HistoryEvent event) throws RESTError {
    add(items(), item, params(service), event);
  }

  public History getItemHistory(String service, String item) throws RESTError {
    return items().getItem(item, params(service)).orNull();
  }

  public void clearItemHistory(String service, String item) throws RESTError {
    items().deleteItem(item, params(service));
  }

  /**
   * The items of the service that have a history.
   */
  public List<String> listAllItemHistory(String service) throws RESTError {
    return items().listItems(params(service));
  }

  public void clearAllItemHistory(String service) throws RESTError {
    items().deleteAllItems(params(service));
  }

  /**
   * Read, append, write back with the version read; on a concurrent change, again.
   */
  private void add(ItemStore<History> store, String id, Map<String, Object> uriParams, HistoryEvent event) {
    // At most MAX_ATTEMPTS rounds; the tenth version conflict is rethrown. Any other exception
    // ends the loop at once.
    for (int attempt = 1; ; attempt++) {
      final ItemReadStore.ItemAndVersion<History> existing = store.getItem(id, uriParams);
      // The event is appended to a fresh read each round, so a retry never writes over another
      // writer's events.
      final History history = append(existing.isPresent() ? existing.get() : new History(), event);
      try {
        // An existing history is written back conditioned on the version read. A change made by
        // someone else in between fails with ItemVersionException and causes a new read.
        if (existing.isPresent()) {
          store.putItem(id, new HashMap<>(uriParams), history, existing.version(), false);
        } else {
          store.putItem(id, new HashMap<>(uriParams), history, -1, true);
        }
        return;
      } catch (ItemStoreException.ItemVersionException e) {
        if (attempt == MAX_ATTEMPTS) {
          throw e;
        }
      }
    }
  }

  private static History append(History history, HistoryEvent event) {
    history.addEvent(event);
    final List<HistoryEvent> events = history.getEvents();
    // Example: 100 stored events plus the new one make 101. The copy below keeps the last 100,
    // dropping the oldest.
    if (events.size() <= MAX_EVENTS) {
      return history;
    }
    final History trimmed = new History();
    // subList is only a view of the old list, so its events are copied into a new History.
    for (HistoryEvent e : events.subList(events.size() - MAX_EVENTS, events.size())) {
      trimmed.addEvent(e);
    }
    return trimmed;
  }

  private static Map<String, Object> params(String service) {
    final Map<String, Object> params = new HashMap<>();
    params.put("service", service);
    return params;
  }

  private ItemStore<History> services() {
    if (serviceStore == null) {
      throw new IllegalStateException("Zookeeper is not yet available");
    }
    return serviceStore;
  }

  private ItemStore<History> items() {
    if (itemStore == null) {
      throw new IllegalStateException("Zookeeper is not yet available");
    }
    return itemStore;
  }
}
