/*
 * Runs connector jobs for data sources and tracks their lifecycle. startJob looks up a data source
 * and refuses it while its job is active or its collection is closing. Otherwise it builds a job
 * of jobClass through the injector and runs it on a daemon RunnableJob thread registered with
 * jobMgr; stop, abort, remove and close act on those registered jobs. Per-data-source ConnectorDb
 * handles are created lazily, held in a ten-entry LRU cache and closed on eviction, reset or
 * shutdown. config must be set before any database or job is created.
 */
package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector {

    private static transient Logger LOG = LoggerFactory.getLogger(Connector.class);

    protected ConnectorConfig config;

    @Inject protected DataSourceHistory history;

    @Inject protected DataSourceManager dsMgr;

    @Inject protected Injector injector;

    protected JobManager jobMgr = new JobManager();

    protected ResourceManager resourceMgr = null;

    /**
     * Per-collection closing flags, where true means new jobs for that collection are refused;
     * synchronized because isClosing and setClosing take no lock of their own.
     */
    protected Map<String,Boolean> closingCollection = Collections.synchronizedMap(new HashMap<String,Boolean>());

    /**
     * When true every collection counts as closing whatever closingCollection says; volatile so a
     * value set by close is seen by threads calling isClosing.
     */
    protected volatile boolean closingAll = false;

    protected DataSourceTypeValidator dstValidator = new DataSourceTypeValidator();

    /**
     * Default database and job implementations, built through the injector; when dbClass is null
     * and no type is configured, no database is created.
     */
    protected Class<? extends ConnectorDb> dbClass;
    protected Class<? extends ConnectorJob> jobClass;
    /**
     * Pipeline given to jobs when startJob receives no other one.
     */
    protected PipelineProcessor pipeline;

    /**
     * Holds at most ten open databases keyed by data source id; adding an eleventh id evicts the
     * least recently used entry.
     */
    protected LRUMap dbCache = new LRUMap(10) {
        // Closes the evicted database only when the superclass agrees to remove the entry; a close
        // failure is logged and the eviction still goes ahead.
        protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {
            boolean res = super.removeLRU(entry);
            if (res) {
                ConnectorDb db = (ConnectorDb)entry.getValue();
                try {
                    db.close();
                } catch (Exception e) {
                    LOG.warn("Could not close database dsId=" + entry.getKey(), e);
                }
            }
            return res;
        }
    };

    @Inject
    public Connector() {
    }

    public void init() {
    }

    public Injector getInjector() {
        return injector;
    }

    public PipelineProcessor getPipeline() {
        return pipeline;
    }

    public void setConfig(ConnectorConfig config) {
        this.config = config;
    }

    public ConnectorConfig getConfig() {
        return config;
    }

    /**
     * The whole lookup runs under the cache lock, so two threads asking for the same id get one
     * instance. A null result is not cached, so the next call tries to create it again.
     */
    public ConnectorDb getConnectorDb(String dsId) {
        synchronized (dbCache) {
            ConnectorDb db = (ConnectorDb)dbCache.get(dsId);
            if (db != null) return db;

            db = createConnectorDb(dsId);
            if (db != null) {
                dbCache.put(dsId, db);
            }
            return db;
        }
    }

    /**
     * Starts from the connector's db config and overlays the data source's db property map when
     * present. A type entry in the merged map names the implementation class, loaded with the
     * connector's class loader. If that class cannot be loaded, the default dbClass is used, so an
     * unloadable type still yields a dbClass instance. Returns null when there is no class or the
     * injector cannot create one; init runs only on an instance that was created.
     */
    protected ConnectorDb createConnectorDb(String dsId) {
        DataSource ds = null;
        try {
            // A missing manager or a failed lookup leaves ds null, so only the connector-level
            // parameters and the default class apply.
            ds = dsMgr != null ? dsMgr.getDataSource(dsId) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String,Object> params = config.getDbConfig();
        Class<? extends ConnectorDb> clz = dbClass;
        if (ds != null && (ds.getProperty("db") != null)) {
            params.putAll((Map)ds.getProperty("db"));
            String dbClz = (String)params.get("type");
            if (dbClz != null) {
                try {
                    clz = (Class<? extends ConnectorDb>)Class.forName(dbClz, true, config.getConnectorLoader());
                } catch(Throwable t) {
                    LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" + getConfig(), t);
                    clz = dbClass;
                }
            }
        }

        if (clz == null) return null;

        ConnectorDb db = null;
        try {
            db = injector.getInstance(clz);
        } catch (Throwable e) {
            LOG.warn("ConnectorDb " + clz.getName() + " cannot be instantiated", e);
            return null;
        }
        db.init(this, config, dsId, params);
        return db;
    }

    protected void registerDataSourceType(String type, DataSourceType dsType) {
        dstValidator.registerDataSourceType(type, dsType);
    }

    public Map<String,DataSourceType> getDataSourceTypes() {
        return dstValidator.getDataSourceTypes();
    }

    public void setEnabledDataSourceTypes(String list) {
        dstValidator.setEnabledTypes(list);
    }

   /**
     * Restricts access to the specified ds types.
     *
     * @param list  regex string
     */
    public void setRestrictedDataSourceTypes(String list) {
        dstValidator.setRestrictedTypes(list);
    }

    public Set<String> getEnabledDataSourceTypes() {
        return dstValidator.getEnabledTypes();
    }

    public Set<String> getRestrictedDataSourceTypes() {
        return dstValidator.getRestrictedTypes();
    }

    public DataSource validate(DataSource ds) throws DataSourceValidationException {
        return dstValidator.validate(ds);
    }

    /**
     * A null collection asks only about the global flag; a named one is closing when the global
     * flag or its own flag is true, and an absent entry counts as not closing.
     */
    public boolean isClosing(String collection)
    {
        if (collection == null) return closingAll;
        if (closingAll || (closingCollection.containsKey(collection) && closingCollection.get(collection)))
            return true;
        return false;
    }

    /**
     * Setting the global flag to false also clears every per-collection flag, reopening all
     * collections at once; setting it to true leaves them in place. Setting a named collection to
     * false keeps its entry with a false value.
     */
    public void setClosing(String collection, boolean value)
    {
        if (collection == null) {
            closingAll = value;
            if (!closingAll) {
                closingCollection.clear();
            }
        }
        else {
            closingCollection.put(collection, value);
        }
    }

    /**
     * The global flag is raised before anything else so startJob rejects new jobs. Then each job
     * is aborted if any is running and removed, the job manager is shut down, and finally every
     * cached database is closed.
     */
    public synchronized void close() throws Exception {
        // make sure no new jobs will be allowed
        setClosing(null, true);

        LOG.info("Shutting down crawler controller " + this.getClass().getCanonicalName() + " with " + jobMgr.getJobStates().size() + " jobStates");
        // list and close all
        close(null, false);

        jobMgr.shutdown();
        closeDbCache();
    }

    /**
     * Logs and skips each failed close so one bad database does not stop the rest; the entries
     * stay in the cache.
     */
    protected void closeDbCache() {
        for (ConnectorDb db : ((Map<String,ConnectorDb>)dbCache).values()) {
            try {
                db.close();
            } catch (Exception e) {
                LOG.warn("Could not close database, ignoring", e);
            }
        }
    }

    /**
     * Aborts and removes the jobs of a collection
     *
     * @param collection  the collection to close or null for all
     * @param dryRun if true don't perform any action except to throw an exception if any job is running
     * @return on dryRun the ids of the jobs that would be closed, otherwise an empty list
     * @throws JobStateException with the ids of the running jobs if dryRun is true
     */
    public synchronized List<String> close(String collection, boolean dryRun)
        throws Exception
    {
        List<String> runningJobs = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        for (ConnectorJob s : jobMgr.getJobStates()) {
            if ((collection != null) && !collection.equals(s.getDataSource().getCollection())) {
                continue;
            }

            // Running jobs are listed separately because only their presence decides between
            // throwing on a dry run and aborting.
            if (s.getJobStatus().isRunning()) {
                 runningJobs.add(s.getId());
            }
            ids.add(s.getId());
        }

        // list and close all
        if (!runningJobs.isEmpty()) {
            if (dryRun) {
                throw new JobStateException(runningJobs);
            }
            // Once any job is running, every matched job is aborted, not only the running ones.
            // For example, with j1 running and j2 finished in one collection, a dry run throws
            // naming j1, while a real close aborts and then removes both; removeJob throws if a
            // job is still in an active state.
            for (String id : ids) {
                abortJob(id);
            }
        }
        // A dry run with nothing running returns the matched ids without touching any job.
        if (dryRun) return ids;

        for (String id : ids) {
            removeJob(id);
        }

        LOG.info("Closed resources of " + this.getClass().getCanonicalName() + (collection != null ? " for collection "+collection : " for all collections") + ", " + ids.size() + " states.");

        // A real close always returns an empty list, not the removed ids.
        return java.util.Collections.emptyList();
    }

    /**
     * Drops the connector database of a datasource and removes its checkpoint
     *
     * @param dsId  the datasource id
     */
    public synchronized void reset(String dsId)
        throws Exception
    {
        // Need to shutdown the DB first
        ConnectorDb db = getConnectorDb(dsId);
        // getConnectorDb opens a database when none was cached, so this runs even for one not yet
        // opened. The entry leaves the cache first so later lookups create a fresh database
        // instead of returning the closed one; the checkpoint is removed whether or not a database
        // existed.
        if (db != null) {
            dbCache.remove(dsId);
            db.close();
            db.dropDb();
        }

        history.removeCheckpoint(dsId);
    }

    /**
     * Resets all datasources of this connector
     *
     * @param collection  the collection to reset or null for all
     */
    public void resetAll(String collection) throws Exception {
        // Matches data sources by connector name and by collection, or all collections when it is
        // null; a failing reset ends the loop and leaves the remaining ones untouched.
        final List<DataSource> dss = dsMgr.getDataSources();
        for(DataSource ds : dss) {
            if (ds.getConnector().equals(getConfig().getName()) && ((collection == null) || collection.equals(ds.getCollection()))) {
                reset(ds.getId());
            }
        }
    }

    /**
     * Daemon thread running a single job; interrupting it aborts the job
     */
    public static class RunnableJob extends Thread {
        private ConnectorJob job;
        
        public RunnableJob(ConnectorJob job) {
            this.job = job;
            // The name carries the job class and id so thread listings show which job runs; as a
            // daemon the thread does not keep the JVM alive.
            setName(job.getClass().getName() + ", id="+job.getId());
            setDaemon(true);
        }
        
        /*
         * Run the job implementation
         */
        public void run() {
            LOG.debug("run job " + job.getId());
            try {
                // A ConnectorException from start is recorded on the job status as a failure
                // instead of leaving the thread; other exceptions are not caught here.
                job.start();
            } catch(ConnectorException e) {
                LOG.error("Exception on startJob",e);
                job.getJobStatus().failed(e);
            }
        }
        
        public ConnectorJob getJob() {
            return job;
        }
        
        /**
         * Besides the usual interrupt, aborts the job while its status still reports running;
         * abort failures are logged, not thrown.
         */
        public void interrupt() {
            super.interrupt();
            try {
                if (job.getJobStatus().isRunning()) {
                    job.abort();
                }
            } catch(ConnectorException ce) {
                LOG.warn("Exception aborting job id="+job.getId(), ce);
            }
        }
    }
    
    /**
     * Start a job from a data source
     * @param dsId ID of provided datasource
     * @return ID of a job
     * @throws JobStateException if the datasource's job is still running.
     * @throws Exception if datasource doesn't exist or the connector is closing.
     */
    public String startJob(String dsId) throws Exception {
        return startJob(dsId, pipeline);
    }

    /**
     * Start a job from a data source
     * @param dsId ID of provided datasource
     * @return ID of a job
     * @throws JobStateException if the datasource's job is still running.
     * @throws Exception if datasource doesn't exist or the connector is closing.
     */
    public synchronized String startJob(String dsId, PipelineProcessor otherPipeline) throws Exception {
        DataSource ds = dsMgr.getDataSource(dsId);
        if (ds == null) {
            throw new Exception("DataSource id=" + dsId + " not found.");
        }

        // An existing job under this id blocks the start only while it is in an active state.
        ConnectorJob job = jobMgr.get(dsId);
        if (job != null) assureJobNotRunning(job);

        // Checked after the job state, so a running job yields JobStateException even while its
        // collection is closing.
        assureNotClosing(ds.getCollection());

        if (otherPipeline == null) otherPipeline = pipeline;


        job = createConnectorJob(ds, otherPipeline);

        RunnableJob rj = new RunnableJob(job);
        // Registered before the thread starts, so the job is already listed and reachable by
        // abortJob once it runs.
        jobMgr.add(rj);
        rj.start();

        return job.getId();
    }

    /**
     * The injector creates the job so it gets its own dependencies; it is then bound to this
     * connector, the data source, the pipeline and the history store. It is flagged restricted
     * when the data source's type is in the restricted set.
     */
    protected ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor otherPipeline) throws Exception {
        ConnectorJob job = injector.getInstance(jobClass);
        job.init(this, ds, otherPipeline, history);
        job.setRestricted(dstValidator.getRestrictedTypes().contains(ds.getType()));
        return job;
    }

    /**
     * Throws JobStateException while the job is in an active state, otherwise closes it; the
     * delete still runs and its result is returned when no job exists.
     */
    public synchronized boolean removeJob(String id) throws ConnectorException {
        ConnectorJob jobState = jobMgr.get(id);
        if (jobState != null) {
            assureJobNotRunning(jobState);
            jobState.close();
        }

        return jobMgr.delete(id);
    }

    /**
     * List all jobs
     * @return statuses of all jobs
     */
    public List<JobStatus> listJobs() throws Exception {
        List<JobStatus> res = new ArrayList<>();
        for (ConnectorJob job : jobMgr.getJobStates()) {
            res.add(job.getJobStatus());
        }
        return res;
    }

    /**
     * Stop a job
     * @param id of job
     */
    public synchronized void stopJob(String id) throws Exception {
        // Stop is requested only for an active job; unknown or inactive ids are ignored.
        ConnectorJob job = jobMgr.get(id);
        if ((job != null) && jobIsActive(job.getId())) {
            job.stop();
        }
    }

    /**
     * Abort a job and interrupt its thread.
     *
     * @param id of job
     */
    public synchronized void abortJob(String id) throws Exception {
        // The job is aborted only when active, but its thread is interrupted in every case, and
        // RunnableJob.interrupt aborts again if the status still reports running.
        ConnectorJob job = jobMgr.get(id);
        if ((job != null) && jobIsActive(job.getId())) {
            job.abort();
        }
        jobMgr.getRunnableJob(id).interrupt();
    }

    /**
     * Get current status of a job
     * @param id of job
     * @return current status of job, or null if the job doesn't exist
     */
    public JobStatus getJobStatus(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return null;
        return state.getJobStatus();
    }

    public Map<String,Object> getAllStatus(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return java.util.Collections.emptyMap();
        return state.getAllStatus();
    }

    public boolean jobExists(String id) {
        return jobMgr.get(id) != null;
    }
    
    public boolean jobIsRunning(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return false;
        // True only for the RUNNING state itself, unlike jobIsActive, which uses the status's
        // isRunning check.
        return state.getJobStatus().getState() == JobStatus.State.RUNNING;
    }

    public boolean jobIsActive(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return false;
        return state.getJobStatus().isRunning();
    }

    public ConnectorJob getConnectorJob(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return null;
        return state;
    }
    
    protected boolean jobHasStarted(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) return false;
        // Any state but IDLE counts as started, including finished or failed ones.
        return state.getJobStatus().getState() != JobStatus.State.IDLE;
    }

    public ResourceManager getResourceManager() {
        return resourceMgr;
    }

    public SecurityFilter buildSecurityFilter(DataSource ds, String user) {
        return null;
    }
    
    protected void waitJob(String id) throws Exception {
        waitJob(id, -1);
    }

    protected void waitJob(String id, int timeLimit) throws Exception {
        waitJob(id, timeLimit, 500);
    }

    /**
     * First waits up to 5 seconds for the job to leave IDLE and throws if it does not. A timeLimit
     * of zero or less polls until the job stops running; otherwise it throws once the limit
     * passes. For example, timeLimit 2000 with sleepInterval 500 checks about four times before
     * throwing. A job ending in EXCEPTION is logged, not thrown.
     */
    protected void waitJob(String id, int timeLimit, int sleepInterval) throws Exception {
        long startTimeLimit = 5000;

        // wait for job start & abort if non-starter
        waitJobStarted(id, startTimeLimit);

        JobStatus status = getJobStatus(id);
        JobStatus.State jobState = status.getState();

        if (!status.isRunning()) {
            LOG.debug("Job already finished without waiting: " + id + " state: " + jobState);
            if (jobState == JobStatus.State.EXCEPTION) {
                String message = "Job aborted with exception: " + status.getException();
                LOG.error(message);
            }
            return;
        }

        // The loop re-reads the state of the status object fetched above rather than fetching a
        // new one.
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;

        while ((timeLimit <= 0) || (currentTime < endTime)) {
            jobState = status.getState();
            if (!status.isRunning()) {
                LOG.debug("Job " + id + " completed with status " + jobState.toString());
                if (jobState == JobStatus.State.EXCEPTION) {
                    String message = "Job aborted with exception: " + status.getException();
                    LOG.error(message);
                }
                return;
            }
            LOG.debug("Job " + id + " state: " + jobState.toString());
            LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to complete");
            Thread.sleep(sleepInterval);
            currentTime = System.currentTimeMillis();
        }

        String message = "Job " + id + " has timed out after " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
    }
    
    protected void waitJobStarted(String id) throws Exception {
        waitJobStarted(id, 10000);
    }
    
    /**
     * Polls every 100 ms, and a timeLimit of zero or less waits without end; the default 10000 ms
     * allows about a hundred checks before throwing.
     */
    protected void waitJobStarted(String id, long timeLimit) throws Exception {
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;
        long sleepInterval = 100;
        while ((timeLimit <= 0) || (currentTime < endTime)) {
            if (jobHasStarted(id)) {
                return;
            }
            LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to start");
            Thread.sleep(sleepInterval);
            currentTime = System.currentTimeMillis();
        }
        String message = "Job " + id + " did not start within " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
    }

    /**
     * Throws JobStateException naming the state and job id for the five active states; a null job
     * or any other state passes.
     */
    protected final void assureJobNotRunning(ConnectorJob state) throws JobStateException
    {
        if (state == null) return;

        switch(state.getJobStatus().getState()) {
            case RUNNING:
            case STARTING:
            case STOPPING:
            case FINISHING:
            case ABORTING:
                throw new JobStateException(state.getJobStatus().getState().toString(), java.util.Collections.singletonList(state.getId()));
        }
    }

    /**
     * Goes through isClosing, so a null collection fails only when all collections are closing.
     */
    protected final void assureNotClosing(String collection) throws Exception  {
        if (isClosing(collection)) {
            throw new Exception(this.getClass().getSimpleName() + " is closing " + (collection != null ? "collection '" + collection + "'." : "all collections."));
        }
    }
}
