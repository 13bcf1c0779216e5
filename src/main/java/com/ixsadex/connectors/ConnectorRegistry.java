package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.Constants;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connectors of the service, by name. The built-in ones are described in the classpath
 * resource {@value #PLUGINS} (a JSON list of {@link ConnectorConfig}); a plugin jar carries the
 * same resource. A connector is an instance of its connector class (made by the injector) with the
 * config's job class, fetcher class (read by its jobs), data source types ("types": name to class,
 * each made through its no-argument constructor), crawl database class ("dbConfig" "type"),
 * resource manager (kept under the connectors resources folder, by connector name) and data
 * source listeners.
 */
@Singleton
public class ConnectorRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorRegistry.class);

  public static final String PLUGINS = "connectors/plugins.json";

  private final Injector injector;
  private final PipelineProcessor pipeline;
  private final DataSourceManager dsMgr;
  private final Map<String, ConnectorConfig> configs = Collections.synchronizedMap(new LinkedHashMap<String, ConnectorConfig>());
  private final Map<String, Connector> connectors = Collections.synchronizedMap(new LinkedHashMap<String, Connector>());
  private final List<ConnectorListener> listeners = new ArrayList<>();
  private final Map<String, List<ConnectorListener>> listenersByName = new LinkedHashMap<>();

  @Inject
  public ConnectorRegistry(Injector injector, PipelineProcessor pipeline, DataSourceManager dsMgr) throws Exception {
    this.injector = injector;
    this.pipeline = pipeline;
    this.dsMgr = dsMgr;
    initBuiltIn();
  }

  private void initBuiltIn() throws Exception {
    ConnectorLoader loader = new ConnectorLoader(new URL[0], getClass().getClassLoader());
    for (ConnectorConfig config : readConfigs(loader)) {
      init(config);
    }
  }

  private static List<ConnectorConfig> readConfigs(ConnectorLoader loader) throws IOException {
    List<ConnectorConfig> res = new ArrayList<>();
    // a plugin jar's own list, not the service's that the parent loader would find first
    URL plugins = loader.getURLs().length > 0 ? loader.findResource(PLUGINS) : loader.getResource(PLUGINS);
    try (InputStream is = plugins != null ? plugins.openStream() : null) {
      List<ConnectorConfig> configs = ConnectorConfig.listFromJSON(is);
      if (configs == null) {
        throw new IOException("No valid " + PLUGINS + " found");
      }
      for (ConnectorConfig config : configs) {
        config.setConnectorLoader(loader);
        res.add(config);
      }
    }
    return res;
  }

  /**
   * A copy of the connectors, by name.
   */
  public Map<String, Connector> getConnectors() {
    synchronized (connectors) {
      return new LinkedHashMap<>(connectors);
    }
  }

  public Connector get(String name) {
    return name != null ? connectors.get(name) : null;
  }

  public boolean isLoaded(String name) {
    return get(name) != null;
  }

  /**
   * Makes a connector of the given class (without data source types of its config), under the
   * alias, replacing one of that name.
   */
  public Connector initConnector(String alias, String className) throws Exception {
    ConnectorConfig config = new ConnectorConfig(alias, className);
    config.setConnectorLoader(new ConnectorLoader(new URL[0], getClass().getClassLoader()));
    return init(config);
  }

  /**
   * Makes the connectors a plugin jar describes.
   *
   * @return their configs, by name
   */
  public Map<String, ConnectorConfig> initConnectorsFromJar(String url) throws Exception {
    ConnectorLoader loader = new ConnectorLoader(new URL[] {new URL(url)}, getClass().getClassLoader());
    Map<String, ConnectorConfig> res = new LinkedHashMap<>();
    for (ConnectorConfig config : readConfigs(loader)) {
      init(config);
      res.put(config.getName(), config);
    }
    return res;
  }

  private synchronized Connector init(ConnectorConfig config) throws Exception {
    ClassLoader loader = config.getConnectorLoader();
    Connector cc = injector.getInstance(Class.forName(config.getConnectorClass(), true, loader).asSubclass(Connector.class));
    cc.setConfig(config);
    cc.pipeline = pipeline;
    cc.jobClass = config.getJobClass() != null
        ? Class.forName(config.getJobClass(), true, loader).asSubclass(ConnectorJob.class) : ConnectorJob.class;
    Object dbType = config.getDbConfig().get("type");
    if (dbType != null) {
      cc.dbClass = Class.forName(dbType.toString(), true, loader).asSubclass(ConnectorDb.class);
    }
    if (config.getResManagerClass() != null) {
      cc.resourceMgr = Class.forName(config.getResManagerClass(), true, loader).asSubclass(ResourceManager.class)
          .getConstructor(File.class).newInstance(new File(Constants.CONNECTORS_RESOURCES_DIR, config.getName()));
    }
    for (Map.Entry<String, String> type : config.getTypes().entrySet()) {
      Constructor<? extends DataSourceType> c = Class.forName(type.getValue(), true, loader)
          .asSubclass(DataSourceType.class).getDeclaredConstructor();
      c.setAccessible(true);
      cc.registerDataSourceType(type.getKey(), c.newInstance());
    }
    List<ConnectorListener> added = new ArrayList<>();
    for (String listenerClass : config.getListeners()) {
      ConnectorListener listener = injector.getInstance(Class.forName(listenerClass, true, loader).asSubclass(ConnectorListener.class));
      listener.setConnector(cc);
      dsMgr.addListener(listener);
      listeners.add(listener);
      added.add(listener);
    }
    cc.init();
    Connector old = connectors.put(config.getName(), cc);
    configs.put(config.getName(), config);
    List<ConnectorListener> oldListeners = listenersByName.put(config.getName(), added);
    if (oldListeners != null) {
      for (ConnectorListener listener : oldListeners) {
        dsMgr.removeListener(listener);
        listeners.remove(listener);
      }
    }
    if (old != null) {
      close(old);
    }
    LOG.info("Connector " + config.getName() + " ready, data source types " + cc.getDataSourceTypes().keySet());
    return cc;
  }

  /**
   * Closes every connector and makes them again from their configs; with initRegistry from the
   * built-in configs only, read again.
   */
  public synchronized void reset(boolean initRegistry) throws Exception {
    List<ConnectorConfig> again = new ArrayList<>(configs.values());
    shutdown();
    if (initRegistry) {
      initBuiltIn();
    } else {
      for (ConnectorConfig config : again) {
        init(config);
      }
    }
  }

  /**
   * Closes every connector (aborting their jobs) and forgets them.
   */
  public synchronized void shutdown() throws Exception {
    for (Connector cc : getConnectors().values()) {
      close(cc);
    }
    for (ConnectorListener listener : listeners) {
      dsMgr.removeListener(listener);
    }
    listeners.clear();
    listenersByName.clear();
    connectors.clear();
    configs.clear();
  }

  private static void close(Connector cc) {
    try {
      cc.close();
    } catch (Exception e) {
      LOG.warn("Could not close connector " + cc.getConfig().getName(), e);
    }
  }
}
