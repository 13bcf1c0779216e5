/*
 * Keeps ConfigBean entries as JSON under /connectors/config, one node per bean name, and exposes
 * two fixed entries, defaults and settings, wrapped in Defaults and Settings views. save writes
 * any bean and turns storage failures into unchecked exceptions. The two readers give the loaded
 * bean a reference to this store, and they tolerate a missing node or a failed read by wrapping
 * null.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.common.models.ConfigBean;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.Settings;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ConfigStore extends ItemStore<ConfigBean> {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigStore.class);

    public static final String DEFAULTS = "defaults"; // zk node for default settings
    public static final String SETTINGS = "settings"; // zk node for system settings

    @Inject
    public ConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/connectors/config", ItemReaders.newJacksonReader(mapper, ConfigBean.class),
                ItemWriters.newJacksonWriter(mapper, ConfigBean.class));
    }

    /**
     * Writes under the bean's own name, so saving a bean named defaults replaces the entry
     * getDefaults reads; an ItemStoreException is logged and rethrown unchecked, so callers need
     * not declare it.
     */
    public void save(ConfigBean entity) {
        try {
            putItem(entity.getName(), entity);
        } catch (ItemStoreException e) {
            String error = "Could not save " + this.getClass().getSimpleName() + " to ZooKeeper";
            LOG.error(error, e);
            throw new RuntimeException(error, e);
        }
    }

    /**
     * When the node is absent or the read throws, the exception is only printed and Defaults is
     * built from null; when found, the bean is given this store before wrapping.
     */
    public Defaults getDefaults() {
        ConfigBean entity = null;
        try {
            ItemReadStore.ItemAndVersion<ConfigBean> itemAndVersion = getItem(DEFAULTS);
            if (itemAndVersion.isPresent()) {
                entity = itemAndVersion.get();
                entity.setStore(this);
            }
        } catch (ItemStoreException e) {
            e.printStackTrace();
        }
        return new Defaults(entity);
    }

    /**
     * Same lookup and failure handling as getDefaults, for the settings node.
     */
    public Settings getSettings() {
        ConfigBean entity = null;
        try {
            ItemReadStore.ItemAndVersion<ConfigBean> itemAndVersion = getItem(SETTINGS);
            if (itemAndVersion.isPresent()) {
                entity = itemAndVersion.get();
                entity.setStore(this);
            }
        } catch (ItemStoreException e) {
            e.printStackTrace();
        }
        return new Settings(entity);
    }
}
