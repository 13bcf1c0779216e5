/*
 * Runs Spark jobs on a thread pool against one lazily created Spark context shared by every
 * submission. submitJob builds the context on first use, picks a job group id, and hands the job
 * to executingJobs. The worker thread tags its Spark work with that group id and runs the job, and
 * the caller gets a SparkResponseImpl that wraps the pool future and reads Spark's status tracker
 * by the same id. Building the context resolves the master URL, shades the classpath into one jar,
 * configures Spark and ships that jar. The shaded classpath is kept in urlSet for error
 * diagnostics.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.driver.URLList;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkJobInfo;
import org.apache.spark.SparkStageInfo;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SparkClientLocal implements SparkClient {

    private static final transient Logger log = LoggerFactory.getLogger(SparkClientLocal.class);

    /**
     * Assigned at most once, inside the synchronized getSparkContext; volatile so other threads
     * see the finished context.
     */
    private volatile JavaSparkContext javaSparkContext;
    /**
     * Classpath URLs packed into the shaded jar, recorded by getSparkContext and compared against
     * the live classpath in printDiagnostics.
     */
    private URLList urlSet;

    // Total active job limit
    private int maxThreads = 10; // TODO: Instead of this use config availableSlots = Spark cores / SparkJobConfig.coreRequest

    /**
     * Runs every submitted job; close shuts it down.
     */
    protected ListeningExecutorService executingJobs;

    @WhenReady
    public void init() {

    }

    @Override
    public <T, SC extends SparkJobConfig> SparkResponse<T> submitJob(final SparkJob<T, SC> job) {
        // Built before the job is queued, so the slow first-time shading happens on the caller's
        // thread and a failure surfaces here as a RuntimeException instead of inside the future.
        final JavaSparkContext sc;
        try {
            sc = getSparkContext();
        } catch (IOException e) {
            log.error("Error while creating spark context", e);
            throw new RuntimeException("Problem creating Spark Context", e);
        }
        // A caller-supplied JOB_ID_KEY property becomes the group id as is; otherwise it is the
        // job id plus a random UUID, e.g. job "42" gives "42-" followed by 36 UUID characters, so
        // repeated runs of one job get distinct groups.
        final String groupId;
        if (job.getJobConfig().getAdditionalProperties().containsKey(SparkClientProxy.JOB_ID_KEY)) {
            groupId = job.getJobConfig().getAdditionalProperties().get(SparkClientProxy.JOB_ID_KEY).toString();
        } else {
            groupId = job.getId() + "-" + UUID.randomUUID().toString();
        }

        final ListenableFuture<T> future = executingJobs.submit((Callable<T>) () -> {

            // Spark stores the job group as a property of the calling thread, so it must be set on
            // the pool thread, before run, for the status tracker to find this job's Spark jobs by
            // groupId.
            sc.setJobGroup(groupId, job.getName(), true);
            try {
                return job.<T>run(sc);
            } catch (Exception e) {
                // Logs extra hints for a classpath mismatch and then rethrows, so the future still
                // fails with the original exception.
                printDiagnostics(e);
                throw e;
            }
        });

        // Carries the context and group id so getStatus can query Spark for this submission's
        // jobs.
        return new SparkResponseImpl<>(future, sc, groupId);

    }

    private void printDiagnostics(Exception e) throws Exception {
        // Only the innermost cause's message is checked, so a wrapped "unread block data" error is
        // still recognised.
        final Throwable root = Throwables.getRootCause(e);

        if (root.getMessage() != null && root.getMessage().contains("unread block data")) {
            // This error usually means the classpath contained spark, hadoop, or other libraries of versions
            // that don't match the server we're connecting to.
            // 'currentClasspath' is what the classloader had, and 'urlSet' is what we sent to the server.
            // They should match to avoid problems.
            final URLList currentClasspath = JarUtil.getClasspathUrls(Thread.currentThread().getContextClassLoader(), Collections.emptyList(), false);
            log.error("'unread block data' error. This is usually caused by mismatched versions of Spark or Hadoop libs on the classpath. Our classpath has: \n" +
                    stringList(getMatchingLibs(".*spark.*", currentClasspath)) +
                    stringList(getMatchingLibs(".*hadoop.*", currentClasspath)) +

                    "The jars we submitted to Spark included: \n" +
                    stringList(getMatchingLibs(".*spark.*", urlSet)) +
                    stringList(getMatchingLibs(".*hadoop.*", urlSet)) +
                    ". \n" +
                    "Please compare this with the versions in your Spark distribution.");
        }
        // Rethrown on every path; the method only adds logging.
        throw e;
    }

    private String stringList(List<String> libs) {
        // Joins with a newline and two spaces but adds none at either end, e.g. ["a.jar", "b.jar"]
        // becomes "a.jar\n  b.jar".
        return Joiner.on("\n  ").join(libs);
    }

    private List<String> getMatchingLibs(String pattern, URLList urlSet) {
        // The pattern is a regular expression such as ".*spark.*"; each matching URL is returned
        // in its external form.
        final URLList sparkUrls = urlSet.matching(pattern);
        final List<String> list = new ArrayList<>(sparkUrls.size());
        for (URL sparkUrl : sparkUrls) {
            list.add(sparkUrl.toExternalForm());
        }
        return list;
    }

    /**
     * Supplies spark.home, spark.master.url and the remaining Spark properties when the context is
     * built.
     */
    final ConfigurationComponent config;

    @Inject
    public SparkClientLocal(ConfigurationComponent configurationComponent,
                            DefaultSparkClusterProvider sparkClusterRegistrar,
                            ExecutorComponent executorComponent) {
        // maxThreads already holds 10 here, because field initializers run before the constructor
        // body.
        this.config = configurationComponent;

        // As the notes below describe, 2 threads take jobs until 100 are queued, and only then
        // does the pool grow toward 10, so up to 10 running plus 100 waiting jobs fit before a
        // submit is rejected.
        executingJobs = executorComponent.newBuilder()

                // Use term 'core' loosely to denote independent threads that will be actively used by the pool
                .setCorePoolSize(2) // The number of core threads in the pool

                .setMaximumPoolSize(maxThreads) // Only overflow into new threads after Q is filled

                // Time to wait before removing idle thread to shrink to core thread count.
                // Core threads will be removed after timeout too if ThreadPoolExecutor.allowCoreThreadTimeOut(true) is called
                .setKeepAliveTime(5, TimeUnit.SECONDS)

                // Number of jobs to enqueue beyond active slots before rejecting over capacity
                .setWorkQueue(new ArrayBlockingQueue<Runnable>(100))

                .setThreadNameFormat("spark-job-pool-%d")
                .setThreadPoolName("spark-jobs")
                .build();

        this.sparkClusterProvider = sparkClusterRegistrar;
    }

    // creates a spark context
    private synchronized JavaSparkContext getSparkContext() throws IOException {
        // Double creation is prevented by the method lock; later calls return the cached context
        // even if configuration has changed since.
        if (javaSparkContext == null) {
            final String master = getMaster();

            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

            // The exclusion regexes keep Spark and Hadoop jars out of the shaded jar.
            urlSet = JarUtil.getClasspathUrls(contextClassLoader, getJarExclusionPatterns(), false);
            log.info("Shading " + urlSet.size() + " jars. This may take a while.");

            // Maps package prefixes to new names under "shaded." so that the job's copies of these
            // libraries are renamed inside the uberjar.
            final Map<String, String> relocations = new HashMap<>();
            relocations.put("javax.ws.rs", "shaded.javax.ws.rs");
            relocations.put("org.glassfish.jersey", "shaded.glassfish.jersey");
            relocations.put("joda.time", "shaded.joda.time");
            relocations.put("org.apache.http", "shaded.apache.http");
            relocations.put("org.codehaus.jackson", "shaded.codehaus.jackson");
            relocations.put("com.fasterxml.jackson", "shaded.fasterxml.jackson");
            relocations.put("org.objectweb.asm", "shaded.objectweb.asm");
            relocations.put("com.codahale.metrics", "shaded.codahale.metrics");

            // The path patterns name Spark, Hadoop, Scala and related packages; their handling,
            // and that of the final null, lies in JarUtil.createClasspathJarShade.
            final String uberjarPath = JarUtil.createClasspathJarShade(urlSet, "spark-shaded-", relocations,
                Sets.newHashSet(
                "org/apache/hadoop/**",
                "org/apache/spark/**",
                "scala/**",
                "org/apache/mesos/**",
                "org/jets3t/**",
                "org/apache/maven/**",
                "org/apache/avro/**",
                "org/datanucleus/**",
                "breeze/**",
                "spire/**",
                "org/spark_project/**",
                "org/spark-project/**",
                "org/mortbay/**",
                "tachyon/**",
                "jdk/nashorn/**"
        ), null);

            log.info("Shaded jar written to " + uberjarPath);
            final List<String> paths = new ArrayList<>();
            final String sparkHome = config.getString("spark.home", null);

            paths.add(uberjarPath);

            log.debug("Found master URL as " + master);
            // A random UUID as application name makes each context's name distinct.
            SparkConf sparkConf = new SparkConf().setAppName(UUID.randomUUID().toString()).setMaster(master);

            // FAIR scheduling lets jobs submitted at once from several pool threads share the
            // cluster instead of queueing first in, first out.
            sparkConf.set("spark.scheduler.mode", "FAIR");

            if (sparkHome != null) {
                // Set only when spark.home is configured; otherwise Spark's own default applies.
                sparkConf = sparkConf.setSparkHome(config.getString("spark.home", null));
            }
            SparkUtil.setSerializerProperties(sparkConf);

            SparkUtil.setSparkProperties(sparkConf, config.getConfiguration());

            // The context exists before the jars are added, since addJar is a method of the
            // running context.
            javaSparkContext = new JavaSparkContext(sparkConf);

            for (String path : paths) {
                // Ships the shaded jar so executors can load the job classes.
                javaSparkContext.addJar(path);
            }
        }
        return javaSparkContext;
    }

    // TODO: externalize to properties file
    private List<String> getJarExclusionPatterns() {
        // Regular expressions matched against classpath URLs; the unescaped dots match any
        // character, and "\\/" needs a slash right before "hadoop-", "tachyon" or "datanucleus".
        return Arrays.asList(
                ".*org.apache.spark.*",
                ".*org.spark-project.*",
                ".*org.apache.hadoop.*",
                ".*spark-assembly.*",
                ".*spark-network.*",
                ".*spark-examples.*",

                // Jars used in Spark but no other class references them at the source level
                ".*\\/hadoop-.*",
                ".*\\/tachyon.*",
                ".*\\/datanucleus.*"
        );
    }

    private final DefaultSparkClusterProvider sparkClusterProvider;

    private String getMaster() {

        // Cluster availability is checked first, so even an explicit spark.master.url fails when
        // no cluster is registered.
        if (!sparkClusterProvider.get().isPresent())
            throw new SparkNotAvailableException("Spark master is not available.");// TODO react more when spark master loss/availability (crashed/etc)

        // A configured spark.master.url takes precedence over the URL reported by the cluster
        // provider.
        final String overrideSparkMaster = config.getString("spark.master.url", null);
        if (overrideSparkMaster != null) {
            log.info("'spark.masterURL' was set explicitly to '" + overrideSparkMaster + ", so using that instead of the detected Spark Master");
            return overrideSparkMaster;
        }

        return sparkClusterProvider.get().get().getMasterURL();

    }

    /**
     * Returns the file path of each URL, using the path of the jar file itself for jar URLs
     */
    private static List<String> toStrings(Iterable<URL> filter) throws IOException {
        // For a jar entry URL such as "jar:file:/x/lib.jar!/a/B.class" the path of the jar file,
        // "/x/lib.jar", is returned; for a plain file URL its path; main uses it to list
        // dependency jars.
        List<String> paths = new ArrayList<>();
        for (URL url : filter) {
            final URLConnection urlConnection = url.openConnection();
            String fileUrl;
            if (urlConnection instanceof JarURLConnection) {
                URL jarFileUrl = ((JarURLConnection) urlConnection).getJarFileURL();
                fileUrl = jarFileUrl.getPath();
            } else {
                fileUrl = urlConnection.getURL().getPath();
            }
            paths.add(fileUrl);
        }
        return paths;
    }

    @Override
    public void close() throws IOException {
        // Interrupts running jobs and drops queued ones; the Spark context itself is left open.
        executingJobs.shutdownNow();
    }

    /**
     * Example job run from main that counts the lines of a text file containing "a" and containing
     * "b".
     */
    private static class SampleJob extends SparkJob<List<Long>, SampleJobConfig> {

        public SampleJob(SampleJobConfig jobConfig) {
            super(jobConfig);
        }

        @Override
        public List<Long> run(final JavaSparkContext sparkContext) {
            final String logFile = jobConfig.getLogFile(); // Should be some file on your system
            // Cached because the RDD is scanned twice, once per count.
            JavaRDD<String> logData = sparkContext.textFile(logFile).cache();

            long numAs = logData.filter(new Function<String, Boolean>() {
                public Boolean call(String s) {
                    return s.contains("a");
                }
            }).count();

            long numBs = logData.filter(new Function<String, Boolean>() {
                public Boolean call(String s) {return s.contains("b");
                }
            }).count();

            System.out.println("Lines with a: " + numAs + ", lines with b: " + numBs);
            // Returned as [lines with "a", lines with "b"].
            return Arrays.asList(numAs, numBs);
        }
    }

    private static class SampleJobConfig extends SparkJobConfig {
        /**
         * Path of the text file the sample job reads.
         */
        final String logFile;

        public SampleJobConfig(String id, String logFile) {
            super(id, "sample");
            this.logFile = logFile;
        }

        public String getLogFile() {
            return logFile;
        }
    }

    /**
     * Takes a file path as the first argument and later settings as program configuration, then
     * runs the sample job three times against one client.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final URLList urlSet = JarUtil.getClasspathUrls(contextClassLoader, Collections.emptyList(), false);
                final String jarPath = JarUtil.jarClasses(urlSet, "spark-jobjar-", null);
                final List<String> paths = new ArrayList<>();
                paths.add(jarPath);
                paths.addAll(toStrings(urlSet.filter(JarUtil.JAR_ONLY_FILTER)));

                final SampleJobConfig sampleJobConfig = new SampleJobConfig("1", args[0]);
                final SampleJob sampleJob = new SampleJob(sampleJobConfig);

                // the settings after the file name, as the program reads its own; the master is spark.master.url
                CLIUtils.readCommandlineArgs(Arrays.copyOfRange(args, 1, args.length));
                // The provider below always returns this cluster, so getMaster never throws and
                // uses spark.master.url when it is set.
                final DefaultSparkClusterRegistrar.DefaultSparkCluster sparkCluster = new DefaultSparkClusterRegistrar.DefaultSparkCluster(null);
                final SparkClient sparkClient = new SparkClientLocal(new ConfigurationComponent(new ZooKeeperConfigurationComponent(null), new MetricRegistry()), new DefaultSparkClusterProvider() {
                    @Override
                    public Optional<DefaultSparkClusterRegistrar.DefaultSparkCluster> get() {
                        return Optional.of(sparkCluster);
                    }
                }, new ExecutorComponent(new MetricRegistry()));
                // Each get waits up to 120 seconds; the second and third submissions reuse the
                // context, so shading happens once.
                ListenableFuture<List<Long>> results = sparkClient.submitJob(sampleJob);
                System.out.println(results.get(120, TimeUnit.SECONDS));

                results = sparkClient.submitJob(sampleJob);
                System.out.println(results.get(120, TimeUnit.SECONDS));

                results = sparkClient.submitJob(sampleJob);
                System.out.println(results.get(120, TimeUnit.SECONDS));

                System.out.println("Jobs finished, exiting");
                sparkClient.close();

            } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            System.err.println("Please give a filename to load");
        }
    }

    /**
     * Future view of one submission that forwards completion calls to the pool future and answers
     * status queries from Spark by the job group id.
     */
    public static class SparkResponseImpl<T> implements SparkResponse<T> {
        private final ListenableFuture<T> delegateFuture;
        private final JavaSparkContext sparkContext;
        private final String groupId;

        public SparkResponseImpl(ListenableFuture<T> delegateFuture, JavaSparkContext sparkContext, String groupId) {
            this.delegateFuture = delegateFuture;
            this.sparkContext = sparkContext;
            this.groupId = groupId;
        }

        @Override
        public List<SparkJobStatus> getStatus() {
            // An empty list is returned both before the job has started any Spark work and once
            // Spark no longer reports the group.
            final int[] jobs = sparkContext.statusTracker().getJobIdsForGroup(groupId);
            if (jobs == null || jobs.length == 0)
                return Collections.emptyList();

            final List<SparkJobStatus> jobInfo = new ArrayList<>(jobs.length);

            for (int job : jobs) {
                final SparkJobInfo i = sparkContext.statusTracker().getJobInfo(job);
                if (i == null)
                    continue;

                // Jobs Spark no longer knows are skipped, a job with no stage ids is reported with
                // none, and stages without info are left out.
                if (i.stageIds() == null) {
                    jobInfo.add(new SparkJobStatus(i.jobId(), Collections.emptyList()));

                } else {
                    final List<SparkStageInfo> stages = new ArrayList<>(i.stageIds().length);
                    for (int stageId : i.stageIds()) {
                        final SparkStageInfo stageInfo = sparkContext.statusTracker().getStageInfo(stageId);
                        if (stageInfo != null)
                            stages.add(stageInfo);
                    }
                    jobInfo.add(new SparkJobStatus(i.jobId(), stages));
                }
            }
            return jobInfo;
        }

        // Name of master this job runs on
        public String getMaster() {
            // Master URL of the shared context this job ran on.
            return sparkContext.master();
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            delegateFuture.addListener(listener, executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancels only the local future; no cancellation request for the job group is sent to
            // Spark here.
            return delegateFuture.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return delegateFuture.isCancelled();
        }

        @Override
        public boolean isDone() {
            return delegateFuture.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return delegateFuture.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return delegateFuture.get(timeout, unit);
        }

        @Override
        public String getId() {
            return groupId;
        }
    }
}
