/*
 * Acts as a single entry point that sends requests about connectors, crawl jobs, data sources, job
 * history, resources and output deletion to the injected connector registry, data source manager,
 * history store and pipeline processor. Most methods find a Connector by name in the registry,
 * throw when it is absent, and pass the call on; several accept a null connector name and then
 * repeat the call on every registered connector. Data source create, read, update and delete
 * methods are synchronized on this instance, so lookup, validation and storage steps from
 * different callers don't interleave. A shared ConnectorStatus keeps a bounded, timestamped log of
 * lifecycle events such as the initial load, registry resets and shutdown. The constructor only
 * wires fields; stored data sources are loaded later, by init.
 */
package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resource.ResourceManager;
import com.ixsadex.utils.RandomId;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Singleton
@AutoBindSingleton
public class ConnectorManager {
    private static transient Logger LOG = LoggerFactory.getLogger(ConnectorManager.class);

    public static final String CC_ANDA = "lucid.anda";
    public static final String CC_DIH = "lucid.jdbc";
    public static final String CC_SOLR = "lucid.solr";
    public static final String CC_SOLRXML = "lucid.solrxml";
    public static final String CC_PUSH = "lucid.push";
    public static final String CC_FS = "lucid.fs";
    public static final String CC_TCS = "lucid.twitter.stream";
    public static final String CC_TCSRCH = "lucid.twitter.search";
    public static final String CC_HV_HDFS = "lucid.map.reduce.hdfs";
    public static final String CC_MONGO_DB = "lucid.mongodb";
    public static final String CC_HADOOP = "lucid.hadoop.apache2";
        public static final String CC_HORTONWORKS = "lucid.hortonworks";
    public static final String CC_COUCHBASE = "lucid.couchbase";
    public static final String CC_LOGSTASH = "lucid.logstash";
    
    private ConnectorRegistry ccr;
    private DataSourceManager dm;
    private DataSourceHistory history;
    /**
     * Random id created once in the constructor, so it differs for every instance of the manager.
     */
    private String version;

    /**
     * JSON-mappable report of one node's status level, type label and latest messages;
     * ignoreUnknown lets deserialization skip fields this class doesn't declare.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ConnectorStatus {
        public static enum CStatus {
            OK, WARNING, ERROR
        }

        public CStatus status = CStatus.OK;
        public String node;
        /**
         * Wrapped as a synchronized list for single calls; addMessage also locks on it so that its
         * add-then-trim pair runs as one step.
         */
        public List<Map<String,Object>> messages = Collections.synchronizedList(new LinkedList<Map<String,Object>>());
        public String type;

        /**
         * A null node is replaced by the local host's canonical name, then its address, then its
         * plain host name, each tried only if the previous lookup threw; if all three fail, the
         * literal "localhost" is used.
         */
        public ConnectorStatus(String node) {
            if (node == null) {
                // try to obtain physical server running this
                try {
                    node = Inet4Address.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException uhe) {
                    try {
                        node = Inet4Address.getLocalHost().getHostAddress();
                    } catch (UnknownHostException uhe1) {
                        try {
                            node = Inet4Address.getLocalHost().getHostName();
                        } catch (UnknownHostException uhe2) {
                            // give up
                            node = "localhost";
                        }
                    }
                }
            }
            this.node = node;
        }

        /**
         * Used by Jackson to rebuild a status from JSON. A missing status becomes ERROR rather
         * than the field default OK, and any given messages are copied into this object's own
         * synchronized list.
         */
        @JsonCreator
        public ConnectorStatus(@JsonProperty("status") CStatus status, @JsonProperty("node") String node,
                @JsonProperty("messages") List<Map<String,Object>> messages,
                @JsonProperty("type") String type) {
            // Runs the host lookup first, so a JSON document without "node" gets this machine's
            // name.
            this(node);
            this.status = status != null ? status : CStatus.ERROR;
            if (messages != null) {
                this.messages.addAll(messages);
            }
            this.type = type;
        }

        /**
         * Passes a null node so the local host name is looked up.
         */
        public ConnectorStatus(String type, CStatus s, String message) {
            this(null, type, s, message);
        }

        /**
         * Records the given text as the first message, stamped with the current time.
         */
        public ConnectorStatus(String node, String type, CStatus s, String message) {
            this(node);
            this.type = type;
            this.status = s;
            addMessage(message);
        }

        /**
         * Puts the same messages list object into the map, not a snapshot, so later addMessage
         * calls show up in a map returned earlier.
         */
        public Map<String,Object> toMap() {
            HashMap<String, Object> m = new HashMap();
            m.put("type", type);
            m.put("node", node);
            m.put("status", status.toString());
            m.put("messages", messages);
            return m;
        }

        /**
         * Each entry holds the message and the current time in Solr date format. Holding the
         * list's lock across add and trim keeps at most 20 entries: the 21st call adds its entry
         * and then drops the oldest one at index 0.
         */
        public void addMessage(String message) {
            HashMap<String,Object> m = new HashMap<>();
            m.put("time", DateUtils.solrFormat(DateTime.now()));
            m.put("message", message);
            synchronized (messages) {
                messages.add(m);
                if (messages.size() > 20) {
                    messages.remove(0);
                }
            }
        }

        /**
         * Locks this ConnectorStatus object; clear() itself is atomic through the synchronized
         * list wrapper.
         */
        public synchronized void clearMessages() {
            messages.clear();
        }
    }

    /**
     * Host name is resolved when the manager is created; the type label is set in the constructor.
     */
    private ConnectorStatus status = new ConnectorStatus((String)null);
    private PipelineProcessor pipeline;

    @Inject
    public ConnectorManager (ConnectorRegistry connectorRegistry, DataSourceManager dm, DataSourceHistory history, PipelineProcessor pipeline) {
        this.ccr = connectorRegistry;
        this.dm = dm;
        this.history = history;
        this.pipeline = pipeline;
        // A new random version id per instance, exposed by getVersion.
        version = RandomId.create();
        status.type = "Local ConnectorManager";
    }

    /**
     * Loads through the injected data source manager and does not use its two arguments.
     * initialLoad returns how many data sources were verified. A failure is logged and added to
     * the status messages instead of being rethrown, so startup continues without stored data
     * sources.
     */
    public void init(DataSourceHistory history, DataSourceManager ignored) {
        String msg = "Initiating data source loading and back-compat verification...";
        LOG.info(msg);
        try {
            int cnt = dm.initialLoad(this);
            msg = dm.getDataSources().size() + " data sources loaded, " + cnt + " data sources verified.";
            LOG.info(msg);
            status.addMessage(msg);
        } catch (Exception e) {
            msg = "Initial load of data sources failed";
            LOG.warn(msg, e);
            status.addMessage(msg + ": " + e.toString());
        }
    }

    public String getVersion() {return version;}

    public ConnectorStatus getConnectorStatus() {
        return status;
    }

    /**
     * Names are the keys of the registry's connector map.
     */
    public Set<String> getConnectorTypes() {
        return ccr.getConnectors().keySet();
    }
    
    
    /**
     * Groups every data source type of every connector, first by the default value of its schema's
     * "category" property and then by connector config name. For example, connector "a" with types
     * x and y, both in category "web", gives {"web": {"a": [{name: x, title: ...}, {name: y,
     * title: ...}]}}. Each type schema must have a "category" property with a default value;
     * otherwise the lookup throws NullPointerException.
     */
    public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory(){
        Map<String, Map<String, Collection<Map<String, String>>>> result = new HashMap<>();
        for(Connector connector : ccr.getConnectors().values()){
            Map<String, DataSourceType> dsts = connector.getDataSourceTypes();
            for(Map.Entry<String, DataSourceType> entry : dsts.entrySet()){
                AnyType key = entry.getValue().getSchema().getProperties().get("category");
                Map<String, Collection<Map<String, String>>> connNameColl = result.get(key.getDefaultValue().toString());
                if(connNameColl == null){
                    connNameColl = new HashMap<>();
                    result.put(key.getDefaultValue().toString(),connNameColl);
                }
                // Keyed by the config name, so two connectors whose configs share a name end up in
                // one list.
                String name = connector.getConfig().getName();
                Collection<Map<String, String>> types = connNameColl.get(name);
                if(types == null){
                    types = new ArrayList<>();
                    connNameColl.put(name, types);
                }
                Map<String, String> connectorType = new HashMap<>();
                connectorType.put("name", entry.getKey());
                connectorType.put("title", entry.getValue().getTitle());
                types.add(connectorType);
            }
            
        }
        return result;
    }

    /**
     * Returns null for an unregistered connector, while the schema methods below throw instead.
     */
    public ConnectorConfig getConnectorConfig(String connector) {
        Connector cc = ccr.get(connector);
        if (cc == null) {
            return null;
        } else {
            return cc.getConfig();
        }
    }

    /**
     * Returns the names of the connector configs the registry created from the jar at that URL.
     */
    public List<String> initConnectorsFromJar(String url) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("initConnectorsFromJar(" + url + ")");
        }
        Map<String, ConnectorConfig> ccs = ccr.initConnectorsFromJar(url);
        return new ArrayList(ccs.keySet());
    }

    /**
     * True only when the registry returned a connector instance for the alias.
     */
    public boolean initConnector(String alias, String className) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("initConnector(" + alias + "," + className + ")");
        }
        Connector cc = ccr.initConnector(alias, className);
        return cc != null;
    }

    /**
     * Throws for an unknown connector; otherwise returns all of its data source types keyed by
     * type name.
     */
    public Map<String,DataSourceType> getConnectorSchemaTypes(String crawlerType) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getConnectorSchemaTypes(" + crawlerType + ")");
        }
        Connector cc = ccr.get(crawlerType);
        if (cc == null) {
            throw new Exception("Crawler controller '" + crawlerType + "' not found.");
        }
        return cc.getDataSourceTypes();
    }

    /**
     * An unknown connector throws, but an unknown schemaType just returns null.
     */
    public DataSourceType getConnectorSchemaType(String crawlerType, String schemaType) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getConnectorSchemaType(" + crawlerType + ", " + schemaType + ")");
        }
        Connector cc = ccr.get(crawlerType);
        if (cc == null) {
            throw new Exception("Crawler controller '" + crawlerType + "' not found.");
        }
        return cc.getDataSourceTypes().get(schemaType);
    }

    public boolean isAvailable(String connectorType) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("isAvailable(" + connectorType + ")");
        }
        return ccr.isLoaded(connectorType);
    }

    /**
     * Checks, in order: the connector exists, the type exists in that connector, then unknown
     * properties (when asked) and verify_access, and only then runs the connector's own
     * validation. Each of the first two failures throws with a single ValidationError naming the
     * field and the bad value.
     */
    public DataSource validateDataSource(DataSource input, boolean removeUnknown, boolean verifyAccess) throws DataSourceValidationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("validateDataSource(" + input + "," + removeUnknown + ")");
        }
        String connectorType = input.getConnector();
        Connector cc = connectorType != null ? ccr.get(connectorType) : null;
        if (cc == null) {
            throw new DataSourceValidationException("Connector '" + connectorType + "' not found.", new ValidationError("connector", connectorType, "value.not.allowed"));
        }
        String dsType = input.getType();
        DataSourceType spec = dsType != null ? cc.getDataSourceTypes().get(dsType) : null;
        if (spec == null) {
            throw new DataSourceValidationException("Data source type '" + dsType + "' in connector '" + connectorType + "' not found.", new ValidationError("type", dsType, "value.not.allowed"));
        }
        // The type schema's "properties" entry is cast to ObjectType; its property names are the
        // keys allowed in the data source.
        ObjectType schema = (ObjectType)spec.getSchema().getProperties().get("properties");
        if (removeUnknown) {
            // Loops over a copy of the key set so that setProperty calls made inside the loop
            // don't change the set being iterated.
            Set<String> keys = new HashSet(input.getProperties().keySet());
            for (String s : keys) {
                if (!schema.getProperties().containsKey(s)) {
                    input.setProperty(s, null);
                }
            }
        }
        List<ValidationError> errors = null;
        // When the schema declares verify_access and the caller did not ask for access checks, the
        // flag is forced to false before the connector validates the input.
        if (schema.getProperties().get("verify_access") != null) {
            if (!verifyAccess) {
                input.setProperty("verify_access", false);
            }
        }
        DataSource ds = null;
        try {
            ds = cc.validate(input);
        } catch (DataSourceValidationException dse) {
            errors = dse.getErrors();
        }
        if (errors != null && !errors.isEmpty()) {
            throw new DataSourceValidationException("validation errors", errors);
        }
        // Copies verify_access from the input onto the validated result, e.g. false when
        // verifyAccess was false, so the returned data source keeps the flag that was used.
        if (schema.getProperties().get("verify_access") != null) {
            Object v = input.getProperty("verify_access");
            if (v != null) {
                ds.setProperty("verify_access", v);
            }
        }
        return ds;
    }

    /**
     * A null connector name applies the flag to the collection in every registered connector; a
     * named but unknown connector throws.
     */
    public void setClosing(String connector, String collection, boolean value) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("setClosing(" + connector + "," + collection + "," + value + ")");
        }
        if (connector == null) {
            for (Connector cc : ccr.getConnectors().values()) {
                cc.setClosing(collection, value);
            }
        } else {
            Connector cc = ccr.get(connector);
            if (cc == null) {
                throw new Exception("Connector '" + connector + "' not found.");
            }
            cc.setClosing(collection, value);
        }
    }

    /**
     * A non-null dsId overrides the connector argument with that data source's connector;
     * getDataSource throws for an unknown id, so such an id never reaches a reset. With a dsId,
     * each targeted connector resets that id; without one, it resets the collection. If both
     * connector and dsId are null, the collection is reset on every connector.
     */
    public Map<String, Object> reset(String connector, String collection, String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("reset(" + connector + "," + collection + "," + dsId + ")");
        }
        if (dsId != null) {
            DataSource ds = getDataSource(dsId);
            if (ds != null) connector = ds.getConnector();
        }
        if (connector == null) {
            for (Connector cc : ccr.getConnectors().values()) {
                if (dsId == null) cc.reset(collection);
                else cc.reset(dsId);
            }
        } else {
            Connector cc = ccr.get(connector);
            if (cc == null) {
                throw new Exception("Connector '" + connector + "' not found.");
            }
            if (dsId == null) cc.reset(collection);
            else cc.reset(dsId);
        }
        // Always returns an empty map once the reset calls succeed.
        return Collections.emptyMap();
    }

    /**
     * Same routing as reset: a null connector resets the collection on every connector, and an
     * unknown name throws.
     */
    public Map<String, Object> resetAll(String connector, String collection) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("resetAll(" + connector + "," + collection + ")");
        }
        if (connector == null) {
            for (Connector cc : ccr.getConnectors().values()) {
                cc.resetAll(collection);
            }
        } else {
            Connector cc = ccr.get(connector);
            if (cc == null) {
                throw new Exception("Connector '" + connector + "' not found.");
            }
            cc.resetAll(collection);
        }
        return Collections.emptyMap();
    }

    /**
     * With a null type, the lists returned by all connectors are joined in the registry's order;
     * dryRun is passed through unchanged.
     */
    public List<String> close(String connectorType, String collection, boolean dryRun) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("close(" + connectorType + "," + collection + "," + dryRun + ")");
        }
        if (connectorType == null) {
            List<String> res = new ArrayList();
            for (Connector cc : ccr.getConnectors().values()) {
                res.addAll(cc.close(collection, dryRun));
            }
            return res;
        }
        Connector cc = ccr.get(connectorType);
        if (cc == null) {
            throw new Exception("Connector '" + connectorType + "' not found.");
        }
        return cc.close(collection, dryRun);
    }

    /**
     * Runs one crawl of a stored data source through ConnectorUtils.crawl and returns its job
     * status as a map, or an empty map when the crawl returns no status.
     */
    public Map<String,Object> startJob(String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("startJob(" + dsId + ")");
        }
        DataSource ds = getDataSource(dsId);
        if (ds == null) {
            throw new Exception("Unknown datasource " + dsId);
        }
        Connector controller = ccr.get(ds.getConnector());
        JobStatus status = null;
        try {
            // MDC entries tag log lines written on this thread during the crawl with the data
            // source description and collection.
            if (ds.getDescription() != null) {
                MDC.put("datasource", ds.getDescription());
            }
            if (ds.getCollection() != null) {
                MDC.put("collection", ds.getCollection());
            }
            status = ConnectorUtils.crawl(controller, ds, null);
        } finally {
            // Removed in finally, even when the crawl throws, so the tags don't stay on this
            // thread for later, unrelated work.
            MDC.remove("datasource");
            MDC.remove("collection");
        }
        if (status == null) {
            return Collections.emptyMap();
        } else {
            return status.toMap();
        }
    }

    /**
     * Results come connector by connector, in registry order, with each connector's jobs in the
     * order it lists them.
     */
    public List<Map<String,Object>> listJobs(String connectorType) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("listJobs(" + connectorType + ")");
        }
        List<Map<String,Object>> res = new LinkedList();
        List<Connector> ccs = new LinkedList();
        if (connectorType != null) {
            Connector cc = ccr.get(connectorType);
            if (cc == null) {
                throw new Exception("Connector '" + connectorType + "' not found.");
            }
            ccs.add(cc);
        } else {
            ccs.addAll(ccr.getConnectors().values());
        }
        for (Connector cc : ccs) {
            List<JobStatus> stats = cc.listJobs();
            for (JobStatus cs : stats) {
                res.add(cs.toMap());
            }
        }
        return res;
    }

    /**
     * Asks each connector whether it knows the job and takes the status from the first that does.
     * Only if none does is the job id looked up in the history store: for an id with three history
     * entries, the entry at index 2 is turned back into a JobStatus. Returns null when there is no
     * history either.
     */
    public JobStatus getStatus(String jobId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getStatus(" + jobId + ")");
        }
        JobStatus res = null;
        // try each controller
        for (Connector cc : ccr.getConnectors().values()) {
            // if it knows about this job, ask details
            if (cc.jobExists(jobId)) {
                res = cc.getJobStatus(jobId);
                break;
            }
        }
        if (res == null) {
            // try wherever we can get the history
            List<Map<String,Object>> hist = history.getHistory(jobId.toString());
            if (hist != null && hist.size() > 0) {
                return JobStatus.fromMap(hist.get(hist.size() - 1));
            } else {
                return null;
            }
        } else {
            return res;
        }
    }

    /**
     * Uses the first connector that returns a job for this id; returns an empty map when none
     * does.
     */
    public Map<String, Object> getPipelineStats(String jobId) throws Exception {
        ConnectorJob job = null;
        for (Connector cc : ccr.getConnectors().values()) {
            job = cc.getConnectorJob(jobId);
            if (job != null) {
                break;
            }
        }
        if (job == null) return Collections.emptyMap();
        return job.getPipelineStats();
    }

    /**
     * Hands the whole operation to ConnectorUtils and returns the Errors it collects.
     */
    public List<Error> finishAllJobs(String connectorType, String collection, boolean abort, long wait) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("finishAllJobs(" + connectorType + "," + collection + "," + abort + "," + wait + ")");
        }
        return ConnectorUtils.finishAllJobs(ccr, connectorType, collection, abort, wait);
    }

    /**
     * Rejects, in order: a null id, a blank id (e.g. "  "), an id already stored, an unregistered
     * connector and an unknown type, each with an IOException. Then it runs the connector's full
     * validation and stores the object validate returns, not the argument. Being synchronized, the
     * uniqueness check and the store can't interleave with another add on this manager.
     */
    public synchronized DataSource addDataSource(DataSource ds) throws Exception {
        if (ds.getId() == null) {
            throw new IOException("Data source id cannot be null.");
        }
        if (ds.getId().trim().isEmpty()) {
            throw new IOException("Data source id cannot be empty.");
        }
        if (dm.getDataSource(ds.getId()) != null) {
            throw new IOException("Data source id '" + ds.getId() + "' already exists.");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("addDataSource(" + ds + ")");
        }
        Connector cc = ccr.get(ds.getConnector());
        if (cc == null) {
            throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
        }
        DataSourceType spec = cc.getDataSourceTypes().get(ds.getType());
        if (spec == null) {
            throw new IOException("Data source type '" + ds.getType() + "' not present.");
        }
        // do full validation
        ds = cc.validate(ds);
        dm.addDataSource(ds);
        return ds;
    }

    public synchronized boolean exists(String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("exists(" + dsId + ")");
        }
        return dm.getDataSource(dsId) != null;
    }

    /**
     * Never returns null: an unknown id throws IOException.
     */
    public synchronized DataSource getDataSource(String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getDataSource(" + dsId + ")");
        }
        DataSource ds = dm.getDataSource(dsId);
        if (ds == null) {
            throw new IOException("Data source id='" + dsId + "' not found.");
        }
        return ds;
    }

    public synchronized List<DataSource> getDataSources() throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getDataSources()");
        }
        return dm.getDataSources();
    }

    public synchronized List<DataSource> getDataSources(String collection) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getDataSources(" + collection + ")");
        }
        return dm.getDataSources(collection);
    }

    public synchronized List<String> listDataSources(String collection) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("listDataSources(" + collection + ")");
        }
        return dm.listDataSources(collection);
    }

    /**
     * An active job is aborted when force is true; otherwise the method throws JobStateException
     * and nothing is removed. The data source is removed from the manager before its history
     * checkpoint is deleted.
     */
    public synchronized void removeDataSource(String dsId, boolean force) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeDataSource(" + dsId + "," + force + ")");
        }
        DataSource ds = getDataSource(dsId);
        if (ds == null) {
            throw new IOException("Data source id='" + dsId + "' not found.");
        }
        Connector cc = ccr.get(ds.getConnector());
        if (cc == null) {
            throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
        }
        if (cc.jobIsActive(dsId)) {
            if (!force) {
                throw new JobStateException("Job is still running, stop it first or use the 'force' parameter.", dsId);
            } else {
                cc.abortJob(dsId);
            }
        }
        dm.removeDataSource(dsId);
        history.removeCheckpoint(dsId);
    }

    /**
     * Goes over the collection's data sources first. With force, each active job is aborted;
     * without force, the ids of all active jobs are gathered and reported in one exception before
     * anything is removed. Checkpoints are deleted for exactly the ids the manager reports as
     * removed.
     */
    public synchronized List<String> removeDataSources(String collection, boolean force) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeDataSources(" + collection + "," + force + ")");
        }
        List<DataSource> dss = dm.getDataSources(collection);
        List<String> running = new ArrayList();
        for (DataSource ds : dss) {
            Connector cc = ccr.get(ds.getConnector());
            if (cc != null && cc.jobIsActive(ds.getId())) {
                if (force) {
                    cc.abortJob(ds.getId());
                }
                running.add(ds.getId());
            }
        }
        // The running list is filled in both modes but only triggers an exception when force is
        // false.
        if (!force && !running.isEmpty()) {
            throw new Exception("Some jobs are still running, and force==false: " + running);
        }
        List<String> res = dm.removeDataSources(collection);
        for (String id : res) {
            history.removeCheckpoint(id);
        }
        return res;
    }

    /**
     * The connector is checked against the registry before the stored copy is looked up, so an
     * unknown connector throws even for an id that doesn't exist. An unknown id returns false.
     * Connector and type must match the stored data source. After validation, the manager is
     * updated only when the result differs from the stored copy; an unchanged data source returns
     * false.
     */
    public synchronized boolean updateDataSource(DataSource ds) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("updateDataSource(" + ds + ")");
        }
        Connector cc = ccr.get(ds.getConnector());
        if (cc == null) {
            throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
        }
        DataSource oldDs = dm.getDataSource(ds.getId());
        boolean exists = oldDs != null;
        if (!exists) {
            return false;
        } else {
            String oldConnector = oldDs.getConnector();
            String oldType = oldDs.getType();
            if (!oldConnector.equals(ds.getConnector())) {
                throw new Exception("Can't change connector type from " + oldConnector + " to " + ds.getConnector());
            }
            if (!oldType.equals(ds.getType())) {
                throw new Exception("Can't change data source type from " + oldType + " to " + ds.getType());
            }
            ds = cc.validate(ds);
            if (!oldDs.equals(ds)) {
                return dm.updateDataSource(ds);
            } else {
                return false;
            }
        }
    }

    /**
     * Resets the registry itself, unlike the reset overload that resets connector state for a
     * collection or data source, and records the call in the status log.
     */
    public void reset(boolean initRegistry) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("initRegistry(" + initRegistry + ")");
        }
        ccr.reset(initRegistry);
        status.addMessage("reset initRegistry=" + initRegistry);
    }

    @PreDestroy
    public void shutdown() throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("shutdown()");
        }
        ccr.shutdown();
        status.addMessage("shutdown");
    }

    /**
     * Finds the first connector that knows the job id; an unknown id throws. abort picks abortJob
     * over stopJob. Only a positive waitTime waits through ConnectorUtils.waitJob; zero or a
     * negative value returns at once. Returns true whenever the job was found.
     */
    public boolean stopJob(String jobId, boolean abort, long waitTime) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("stopJob(" + jobId + "," + abort + "," + waitTime + ")");
        }
        Connector cc = null;
        for (Connector c : ccr.getConnectors().values()) {
            if (c.jobExists(jobId)) {
                cc = c;
                break;
            }
        }
        if (cc == null) {
            throw new Exception("Job id '" + jobId + "' not present.");
        } else {
            if (abort) {
                cc.abortJob(jobId);
            } else {
                cc.stopJob(jobId);
            }
            if (waitTime > 0) {
                ConnectorUtils.waitJob(cc, jobId, waitTime);
            }
            return true;
        }
    }

    /**
     * History, cumulative history and history removal all pass the key straight to the history
     * store.
     */
    public List<Map<String,Object>> getHistory(String key) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getHistory(" + key + ")");
        }
        return history.getHistory(key);
    }

    public Map<String,Object> getCumulativeHistory(String key) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getCumulativeHistory(" + key + ")");
        }
        return history.getCumulativeHistory(key);
    }

    public void removeHistory(String key) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeHistory(" + key + ")");
        }
        history.removeHistory(key);
    }

    /* ----------------------------------------------------------------
     * Resources
     * ---------------------------------------------------------------- */

    public List<Resource> listResources(String connector, String collection, String dsId) throws Exception {
        // Like the other resource methods, this goes through getResourceManager, which throws when
        // the connector is unknown or has no resource manager.
        if (LOG.isDebugEnabled()) {
            LOG.debug("listResources(" + connector + "," + collection + "," + dsId + ")");
        }
        ResourceManager rm = getResourceManager(connector);
        return rm.listResources(collection, dsId);
    }

    public void uploadResource(String connector, Resource res, InputStream is, String collection, String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("uploadResource(" + connector + "," + res + "," + is + "," + collection + "," + dsId + ")");
        }
        ResourceManager rm = getResourceManager(connector);
        // The collection and data source id come before the resource and stream, following
        // ResourceManager's parameter order rather than this method's.
        rm.uploadResource(collection, dsId, res, is, true);
    }

    public void deleteResource(String connector, String name, String collection, String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("deleteResource(" + connector + "," + name + "," + collection + "," + dsId + ")");
        }
        ResourceManager rm = getResourceManager(connector);
        rm.deleteResource(collection, dsId, name);
    }

    public InputStream openResource(String connector, String name, String collection, String dsId) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("openResource(" + connector + "," + name + "," + collection + "," + dsId + ")");
        }
        ResourceManager rm = getResourceManager(connector);
        return rm.openResource(collection, dsId, name);
    }

    /**
     * Shared check for all resource methods: an unknown connector and a connector without a
     * ResourceManager each throw their own message.
     */
    private ResourceManager getResourceManager(String connector) throws Exception {
        Connector cc = ccr.get(connector);
        if (cc == null) {
            throw new Exception("Connector '" + connector + "' not present.");
        }
        if (cc.getResourceManager() == null) {
            throw new Exception("Connector '" + connector + "' does not support resource uploads.");
        }
        return cc.getResourceManager();
    }
    
    /**
     * Finds the data source (an unknown id throws) and asks its connector to build the filter for
     * this user.
     */
    public SecurityFilter buildSecurityFilter(String dsId, String user) throws Exception{
        if (LOG.isDebugEnabled()) {
            LOG.debug("buildSecurityFilter(" + dsId +", "+ user + ")");
        }
        DataSource ds = getDataSource(dsId);
        if (ds == null) {
            throw new Exception("Unknown datasource " + dsId);
        }
        Connector connector = ccr.get(ds.getConnector());
        return connector.buildSecurityFilter(ds, user);
    }
    
    /**
     * Deletes from the output every document tagged with this data source, by sending one document
     * through the injected pipeline. The field name comes from the connectors defaults key
     * "field.data_source", with a fallback value; with that fallback and dsId "abc", the query is
     * "_lw_data_source_s:abc".
     */
    public void deleteOutputData(String dsId) throws UnsupportedOperationException, Exception{
        DataSource ds = getDataSource(dsId);
        if (ds == null) {
            throw new Exception("Unknown datasource " + dsId);
        }
        ccr.get(ds.getConnector());
        String datasourceField = Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source", "_lw_data_source_s");
        // The context is built from the data source, so the delete goes through the same pipeline
        // setup as that source's output.
        PipelineContext ctx = DataSourceUtils.createContext(null, ds, null);
        pipeline.start(ctx);
        PipelineDocument del = new PipelineDocument();
        del.addCommand("delete_query", Collections.singletonMap("query", datasourceField+":"+dsId));
        // The commit follows the delete in the same document, so both run in one process call.
        del.addCommand(Command.COMMAND_COMMIT);
        pipeline.process(del, ctx);
        // Calls follow the pipeline order start, process, finish, close on the shared processor.
        pipeline.finish();
        pipeline.close();
    }
    
    /**
     * Throws for an unknown data source or connector and returns null when the connector has no
     * database for this id. Otherwise the database is opened first if needed, so callers always
     * get an open instance.
     */
    public ConnectorDb getConnectorDb(String dsId) throws Exception {
      DataSource ds = getDataSource(dsId);
      if (ds == null) {
        throw new Exception("Unknown datasource " + dsId);
      }
      Connector cc = ccr.get(ds.getConnector());
      if (cc == null) {
        throw new Exception("Unknown connector type: " + ds.getConnector());
      }
      ConnectorDb db = cc.getConnectorDb(dsId);
      if (db == null) {
        return null;
      } else {
        if (!db.isOpen()) {
          db.open();
        }
      }
      return db;
    }
}
