/*
 * Serves the service's configuration over REST: reading one key, listing keys filtered by regex or
 * prefix, and writing a key. Reads come from the aggregated configuration held by the base
 * resource's config. Writes go to the ZooKeeper configuration component and are recorded as item
 * history under this service's name. find flattens the configuration into a map, narrows it with
 * filterByPattern and, when verbose, replaces each value with its property locations.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ConfigurationUtil;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.netflix.config.AggregatedConfiguration;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource extends CuratorRegisteredResource implements ConfigurationClientResource {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationResource.class);

	protected final ZooKeeperConfigurationComponent zkComponent;

	@Inject
	public ConfigurationResource(final ZooKeeperConfigurationComponent zkComponent,
								 final CuratorServiceRegistryComponent serviceRegistry,
								 final HistoryStore historyStore,
								 final ConfigurationComponent config,
								 final ServletContext context) throws Exception {
		super(serviceRegistry, historyStore, config, context);
		this.zkComponent = zkComponent;
	}

	@GET
	@Path("{key}")
	@Timed
	public String getProperty(@PathParam("key") final String key) throws RESTError {
		// Returns null when the key is not set.
		return this.config.getString(key,null);
	}

	@GET
	@Timed
	public Map<String, Object> find(@QueryParam("pattern") final String pattern,
									@QueryParam("prefix") final String prefix,
									@QueryParam("verbose") final boolean verbose) throws RESTError {

		final AggregatedConfiguration aggregatedConfiguration = this.config.getConfiguration();
		Map<String, Object> conf = asMap(aggregatedConfiguration);

		// The pattern filter matches anywhere in the key; the prefix filter only at its start. When
		// both pattern and prefix are given, a key must satisfy both.
		if (pattern != null && !pattern.isEmpty()) {
			conf = filterByPattern(conf, pattern);
		}
		if (prefix != null && !prefix.isEmpty()) {
			// The prefix is wrapped as a regex, so "db" becomes "^(?:db)". Regex characters in a
			// prefix keep their meaning, so "db." also matches "dbx". An invalid pattern or prefix
			// makes Pattern.compile throw PatternSyntaxException.
			conf = filterByPattern(conf, "^(?:" + prefix + ")");
		}

		if (verbose) {
			// add metadata about the locations
			conf = this.addLocations(conf, aggregatedConfiguration);
		}
		return conf;
	}

	/**
	 * Keeps every key but replaces its value with the locations ConfigurationUtil reports for it,
	 * in a new HashMap.
	 */
	private Map<String,Object> addLocations(Map<String,Object> conf, AggregatedConfiguration aggregatedConfiguration) {
		Map<String,Object> newConf = new HashMap<>(conf.size());
		for (String key : conf.keySet()) {
			newConf.put(key, ConfigurationUtil.getPropertyLocations(key, aggregatedConfiguration));
		}
		return newConf;
	}

	private Map<String, Object> asMap(final Configuration conf) {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = conf.getKeys();
		while(keys.hasNext()) {
			String key = keys.next();
			map.put(key, conf.getProperty(key));
		}
		return map;
	}

	private Map<String,Object> filterByPattern(final Map<String,Object> conf, final String pattern) {
		final Pattern p = Pattern.compile(pattern);
		// Predicates.contains uses Matcher.find, so an unanchored pattern matches anywhere in a
		// key. Guava returns a live filtered view of conf, not a copy.
		return Maps.filterKeys(conf, Predicates.contains(p));
	}

	@PUT
	@Path("{key}")
	@Timed
	public void setProperty(@PathParam("key") final String key, final String value) throws RESTError {

		// The history event is opened before the write and closed after it. If the ZooKeeper write
		// throws, no history is stored.
		final HistoryEvent he = new HistoryEvent(new Date(), null, getServiceName(), "setProperty", null, null, null);
		he.addDetail(key, value);

		// The raw string passes through a MapConfiguration, so ZooKeeper receives the value as
		// MapConfiguration stores it, not the string exactly as sent.
		final MapConfiguration mapConfiguration = new MapConfiguration(new HashMap<String, Object>());
		mapConfiguration.setProperty(key, value);
		final Object newValue = mapConfiguration.getProperty(key);
		this.zkComponent.setProperty(key, newValue);

		he.end = new Date();
		this.historyStore.addItemHistory(getServiceName(), key, he);
	}

	@POST
	@Path("{key}")
	@Consumes({"application/json", "text/plain"})
	@Timed
	public void createProperty(@PathParam("key") final String key, final String value) throws RESTError {
		// POST behaves exactly like PUT but also accepts text/plain bodies.
		this.setProperty(key, value);
	}

}
