/*
 * Submits Spark jobs from this process to a driver running in a separate JVM, exchanging Akka
 * messages with it. An existing driver is found through a ZooKeeper registration, or one is
 * spawned under a cluster-wide lock. submitJob lazily builds the actor system and one shared
 * client actor, tags each job with a request-specific ID, and sends the job to the client actor
 * with a new listener actor as sender. The client actor forwards launch requests to the driver,
 * tracks active jobs by ID, and fails them all when the driver actor terminates or its process
 * exits. Each listener polls status with a growing delay, caches the latest status on the returned
 * response, and completes that response when the job finishes or the client actor stops. init must
 * run before the first submitJob, because the client actor is built from the Curator component.
 */
package com.ixsadex.spark;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Identify;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.driver.JVM;
import com.ixsadex.spark.driver.SparkDriver;
import com.ixsadex.spark.driver.SparkDriverService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.xbean.finder.UrlSet;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Implementation of SparkClient that submits Spark jobs by forwarding them to an external Spark driver,
 * running in a separate JVM. Using a distinct JVM for job submission keeps all the Spark bits
 * out of this app.
 */
@Singleton
public class SparkClientProxy implements SparkClient {

  private static final Logger log = LoggerFactory.getLogger(SparkClientProxy.class);
  /**
   * Configuration key whose value is split on spaces into extra JVM arguments for the spawned
   * driver; see spawnJVM.
   */
  public static final String FUSION_SPARK_DRIVER_JVM_ARGS = "fusion.spark.driver.jvmArgs";
  /**
   * Configuration key holding a list of regex patterns for jars to leave off the driver classpath,
   * added after the two fixed exclusions in spawnJVM.
   */
  public static final String FUSION_SPARK_DRIVER_EXCLUSION_PATTERNS = "fusion.spark.driver.exclusionPatterns";

  /**
   * The configuration setting for the job ID given to each job, if already defined.
   */
  public static String JOB_ID_KEY = "_fusion.jobId";


  /**
   * Created by getClient when the first job is submitted and null until then; close checks for
   * that null.
   */
  private ActorSystem actorSystem;
  /**
   * Single client actor shared by all submissions; getClient reads it without the lock on its fast
   * path and checks it again under the lock.
   */
  private ActorRef localActor;
  private Lock lock = new ReentrantLock();

  private final ObjectMapper mapper;
  private final ConfigurationComponent configurationComponent;
  /**
   * Set by init rather than the constructor; getClient hands it to the client actor when that
   * actor is first created.
   */
  private CuratorComponent curatorComponent;

  @Inject
  public SparkClientProxy(ObjectMapper mapper, ConfigurationComponent configurationComponent) {
    this.mapper = mapper;
    this.configurationComponent = configurationComponent;
  }

  /**
   * Must run before the first submitJob; otherwise ClientActor is built with a null component and
   * its constructor throws while creating the mutex.
   */
  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
  }

  /**
   * Returns at once without waiting for the job; the result arrives later through the listener
   * actor. A failure to create the actor system or the client actor is logged and rethrown
   * unchecked.
   */
  @Override
  public <T, SC extends SparkJobConfig> SparkResponse<T> submitJob(SparkJob<T,SC> job) {
    log.debug("Executing job " + job.getName() + " (" + job.getId() + ")");
    ActorRef localActor;
    try {
      localActor = getClient();
    } catch (Exception e) {
      log.error("Error while getting a connection to a Spark Driver: ", e);
      throw Throwables.propagate(e);
    }
    log.debug("Got local actor");
    // The random suffix gives repeated submissions of the same job distinct IDs: a job with ID
    // "wordcount" is tracked as "wordcount-" followed by a fresh UUID.
    String requestId = UUID.randomUUID().toString();
    String jobId = job.getId() + "-" + requestId;
    // tag the job config with the request-specific job ID so its status can be looked up later
    job.getJobConfig().addAdditionalProperty(JOB_ID_KEY, jobId);
    // The response is tied to the local client actor, not the remote driver, and gets no Akka
    // future, so only the listener actor created next can complete it.
    ProxySparkResponse<T> resp = new ProxySparkResponse<>(localActor, jobId, null);
    // Because the listener is the sender of the tell below, the client actor records it in
    // activeJobs, and replies about this job reach it.
    ActorRef tempJobActor = actorSystem.actorOf(JobStatusListenerActor.props(resp));
    localActor.tell(job, tempJobActor);
    return resp;
  }

  /**
   * Uses double-checked creation: the unlocked check serves the common case, and the locked
   * re-check stops a second thread from creating another actor under the same fixed name, which
   * Akka rejects.
   */
  private ActorRef getClient() {
    if (localActor != null) {
      return localActor;
    }
    lock.lock();
    try {
      if (localActor != null) {
        return localActor;
      }
      if (actorSystem == null) {
        actorSystem = SparkDriverService.createActorSystem(configurationComponent, "fusion");
      }
      localActor = actorSystem.actorOf(ClientActor.props(curatorComponent, configurationComponent, mapper), "fusionDriverClient");
      // Routes undelivered messages in this actor system to a logging actor, so messages lost
      // after the driver goes away appear in the log.
      ActorRef deadLetter = actorSystem.actorOf(Props.create(DeadLetterActor.class));
      actorSystem.eventStream().subscribe(deadLetter, DeadLetter.class);
      return localActor;
    } finally {
      lock.unlock();
    }
  }

  @Override
  @PreDestroy
  public void close() throws IOException {
    // Shutting down the actor system stops the client actor, whose postStop terminates any driver
    // JVM it spawned. Before any job was submitted there is no actor system.
    if (actorSystem != null) {
      actorSystem.shutdown();
    }
  }

  /**
   * Both a normal exit and a failure of the spawned driver process end in a DriverExited message
   * to the client actor, which then fails every tracked job. The handler changes no actor state
   * itself; it only sends a message.
   */
  private static class DriverProcessDeathHandler implements ExecuteResultHandler {
    final ActorRef actorRef;
    public DriverProcessDeathHandler(ActorRef self) {
      this.actorRef = self;
    }
    @Override
    public void onProcessComplete(int exitValue) {
      log.warn("Spark Driver process exited with exit code: " + exitValue);
      handleDriverExit();
    }

    @Override
    public void onProcessFailed(ExecuteException e) {
      log.error("Spark Driver process exited with error: ", e);
      handleDriverExit();
    }

    private void handleDriverExit() {
      log.error("*** Process exited!");
      actorRef.tell(new DriverExited(), ActorRef.noSender());
    }
  }

  /**
   * Marker message with no fields; only its type matters in ClientActor.onReceive.
   */
  private static class DriverExited {}

  /**
   * Future-like handle returned to callers. Completion comes from AbstractFuture, which accepts
   * only the first set or setException and returns false for any later call. set and setException
   * are overridden only to widen their access so the listener actor can complete the response.
   */
  private class ProxySparkResponse<T> extends AbstractFuture<T> implements SparkResponse<T> {

    final String id;
    final ActorRef driver;
    /**
     * Written by the listener actor and read by getStatus callers on other threads; null until the
     * first status reply or JobComplete arrives.
     */
    List<SparkJobStatus> mostRecentStatus;


    private ProxySparkResponse(ActorRef driver, String id, Future<Object> future) {
      this.id = id;
      this.driver = driver;
      // With a non-null Akka future, the response completes from the JobComplete result or from
      // the future's failure, with callbacks run on the actor system's dispatcher. A JobComplete
      // that carries neither an exception nor a result leaves the response pending.
      if (future != null) {
        future.onSuccess(new OnSuccess<Object>() {
          @Override
          public void onSuccess(Object result) throws Throwable {
            SparkDriverService.JobComplete jobComplete = (SparkDriverService.JobComplete) result;
            if (jobComplete.getException() != null) {
              setException(jobComplete.getException());
            } else if (jobComplete.getResponseObject() != null) {
              set((T) jobComplete.getResponseObject());
            }
          }
        }, actorSystem.dispatcher());
        future.onFailure(new OnFailure() {
          @Override
          public void onFailure(Throwable failure) throws Throwable {
            setException(failure);
          }
        }, actorSystem.dispatcher());
      }
    }

    @Override
    public String getId() {
      return id;
    }

    /**
     * Returns the cached status when the listener has stored one. Otherwise it asks the client
     * actor, which forwards the request to the driver, and blocks for up to ten seconds. An
     * interruption or a timeout yields an empty list; any other failure is rethrown unchecked as
     * its root cause.
     */
    @Override
    public List<SparkJobStatus> getStatus() {
      if (mostRecentStatus != null) return mostRecentStatus;
      Timeout timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS));
      Future<Object> future = Patterns.ask(driver, new SparkDriverService.StatusRequest(id), timeout);
      try {
        return ((SparkDriverService.StatusResponse) Await.result(future, timeout.duration())).getJobStatus();
      } catch (InterruptedException e) {
        log.error("Interrupted while waiting for a status response");
        return Collections.emptyList();
      } catch (TimeoutException e) {
        log.error("Timed out while waiting for status");
        return Collections.emptyList();
      } catch (Exception e) {
        log.error("Error while waiting for status response:", e);
        throw Throwables.propagate(Throwables.getRootCause(e));
      }
    }

    @Override
    protected boolean setException(Throwable throwable) {
      return super.setException(throwable);
    }

    @Override
    protected boolean set(T value) {
      return super.set(value);
    }

    public void setMostRecentStatus(List<SparkJobStatus> jobStatus) {
      this.mostRecentStatus = jobStatus;
    }
  }

  /**
   * Holds the promise of a pending status request.
   */
  private class PendingStatusRequest {
    private Future<List<SparkJobStatus>> promise;

    public Future<List<SparkJobStatus>> getPromise() {
      return promise;
    }

    public void setPromise(Future<List<SparkJobStatus>> promise) {
      this.promise = promise;
    }
  }


  /**
   * Single actor that owns the link to the driver. It resolves or starts the driver on first use,
   * remembers which listener waits on each job, and fails them all when the driver goes away.
   */
  private static class ClientActor extends UntypedActor {

    /**
     * Cluster-wide ZooKeeper mutex, so that only one node spawns a driver JVM when none is
     * registered.
     */
    private final InterProcessMutex globalStartDriverLock;
    private final CuratorComponent curatorComponent;
    private final ObjectMapper mapper;
    private final ConfigurationComponent configurationComponent;
    private boolean watching = false;

    /**
     * Maps job ID to the listener actor that submitted the job. Entries are added on SparkJob and
     * removed on JobComplete; any remaining entry gets a failing JobComplete when the driver dies.
     */
    private ConcurrentMap<String, ActorRef> activeJobs = new ConcurrentHashMap<>();
    /**
     * driver is the resolved selection, driverRef is the concrete actor that is watched for
     * termination, and driverProcess is set only when this node spawned the JVM. killDriverProcess
     * clears all three, so the next job looks up or starts a driver again.
     */
    private ActorSelection driver;
    private ActorRef driverRef;
    private JVM driverProcess;

    public ClientActor(CuratorComponent curatorComponent, ConfigurationComponent configurationComponent, ObjectMapper mapper) {
      this.globalStartDriverLock = new InterProcessMutex(curatorComponent.get(), "/locks/spark-driver");
      this.curatorComponent = curatorComponent;
      this.configurationComponent = configurationComponent;
      this.mapper = mapper;
    }

    /**
     * Any throwable from a branch fails every tracked job and is then rethrown to the actor's
     * supervisor.
     */
    @Override
    public void onReceive(Object message) throws Exception {
      log.info("Got message: " + message);
      try {
        if (message instanceof SparkJob) {
          // The launch request carries the listener actor along with the job.
          SparkDriverService.LaunchRequest launchRequest = new SparkDriverService.LaunchRequest(((SparkJob) message).getId(), (SparkJob) message, getSender());
          if (getSender() == null) {
            log.error("Error! Received a job to execute, but a null sender. This shouldn't happen. We will not be able to report status!");
          } else {
            activeJobs.put(getSparkJobId((SparkJob) message), getSender());
          }
          // Sent with this actor as sender, so a LaunchResponse comes back here. getDriver may
          // block this actor for a long time while it finds or spawns the driver.
          getDriver().tell(launchRequest, self());
        } else if (message instanceof SparkDriverService.LaunchResponse) {
          // watch the driver so we can fail any pending jobs if it dies!
          log.info("Got a launch response");
          if (!watching) {
            // Watching the actor that sent the launch reply makes its termination arrive here as a
            // Terminated message.
            getContext().watch(sender());
            this.driverRef = sender();
          }
        } else if (message instanceof SparkDriverService.JobComplete) {
          activeJobs.remove(((SparkDriverService.JobComplete) message).getJobId());
        } else if (message instanceof SparkDriverService.StatusRequest) {
          // forward keeps the original asker as sender, so the driver's StatusResponse goes
          // directly to the ask in getStatus rather than to this actor.
          getDriver().forward(message, context());
        } else if (message instanceof SparkDriverService.StatusResponse) {
          log.error("We didn't expect to get a StatusResponse, did we?");
        } else if (message instanceof DriverExited) {
          log.error("Our driver process died. Marking all active jobs as failed");
          failAllJobs();
        } else if (message instanceof ActorIdentity) {
          // This is the reply to the Identify sent by createClient; the "driver" correlation ID
          // links it to that request.
          if (((ActorIdentity) message).correlationId().equals("driver")) {
            this.driverRef = ((ActorIdentity) message).getRef();
            getContext().watch(driverRef);
          }
        } else if (message instanceof Terminated) {
          // had the driver die somehow
          Terminated t = (Terminated) message;
          // Only termination of the current driver counts; other watched actors ending are
          // ignored. Killing the process and clearing the references makes the next job look up or
          // start a fresh driver.
          if (driverRef != null && t.actor().equals(driverRef)) {
            log.error("Driver actor terminated. Marking all active jobs as failed");
            failAllJobs();
            killDriverProcess();
          }
        } else {
          log.info("Received an unknown message: " + message.getClass() + " from " + getSender());
          unhandled(message);
        }
      } catch (Throwable e) {
        log.error("Caught fatal error in spark driver client actor: marking all known jobs as 'failed' and exiting:", e);
        failAllJobs();
        throw e;
      }
    }

    /**
     * Terminates the JVM only if this actor spawned it. A driver found through a registration
     * keeps running, but the local references are dropped in either case.
     */
    public void killDriverProcess() {
      if (driverProcess != null) {
        driverProcess.terminate();
        driverProcess = null;
      }
      driver = null;
      driverRef = null;
    }

    /**
     * Runs when the actor stops, including during the actor-system shutdown in close, so a driver
     * JVM spawned by this node is terminated along with it.
     */
    public void postStop() throws Exception {
      killDriverProcess();
    }

    /**
     * Order of preference: the ID stored in the job config under JOB_ID_KEY (submitJob sets it as
     * job ID, dash, UUID), then the job's own ID, then a new random UUID. A new UUID is also
     * written back into the config so later lookups agree.
     */
    private String getSparkJobId(SparkJob message) {
      // use the job ID from the job config if present
      Object key = message.getJobConfig().getAdditionalProperties().get(JOB_ID_KEY);
      if (key != null) return key.toString();

      // otherwise fall back to the job's own ID
      if (message.getId() != null) {
        log.warn("No ID key on message " + message +
                " from sender " + sender() + ". Using job ID instead.");
        return message.getId();
      }

      // neither is set: generate a random ID, since an ID is required to get status
      log.warn("No ID key or job ID on message " + message + " from sender " + sender() + ". " +
              "Creating new ID!");
      key = UUID.randomUUID().toString();
      message.getJobConfig().addAdditionalProperty(JOB_ID_KEY, key);
      return key.toString();
    }

    /**
     * Sends each listener a JobComplete carrying a RuntimeException, which the listener turns into
     * a failed response. Entries stay in the map, and a listener ignores the result if its
     * response is already done.
     */
    public void failAllJobs() {
      for (Map.Entry<String, ActorRef> entry : activeJobs.entrySet()) {
        entry.getValue().tell(new SparkDriverService.JobComplete(entry.getKey(), Collections.emptyList(), false, null, new RuntimeException("Spark driver process exited unexpectedly")), self());
      }
    }

    /**
     * Resolution order: the cached selection, an existing registration, then, under the global
     * lock, a second check and finally a spawned JVM. The lock wait retries every five seconds
     * with no upper bound, and this actor handles no other messages while it waits.
     */
    private ActorSelection getDriver() throws Exception {
      if (driver != null) return driver;

      log.debug("Looking for an existing Spark Driver service somewhere in the cluster");
      // first, check if anyone else (maybe on a different node) has started up a driver.
      Optional<SparkDriverService.DriverRegistration> maybeRegistration = getDriverRegistration();
      if (maybeRegistration.isPresent()) {
        // Someone else already started the driver, no need to start another one
        driver = createClient(maybeRegistration.get());
        return driver;
      }

      // no driver registered yet: take the global lock so only one node starts a driver
      while (!globalStartDriverLock.acquire(5, TimeUnit.SECONDS)) {
        log.info("Waiting for Spark Driver to become available, or to acquire the lock to start one");
      }
      try {
        // another node may have registered a driver while we waited for the lock
        maybeRegistration = getDriverRegistration();
        if (maybeRegistration.isPresent()) {
          // Someone else already started the driver, no need to start another one
          driver = createClient(maybeRegistration.get());
          return driver;
        }

        // nothing is registered anywhere, so spawn a driver JVM and wait for its registration to appear
        log.info("Spawning Spark Driver JVM");
        driverProcess = spawnJVM();
        driver = waitForDriverToStart();
        log.info("Connected to driver at " + driver.toString());
        return driver;
      } finally {
        // always release the lock, even if starting the driver failed
        globalStartDriverLock.release();
      }
    }

    /**
     * Builds the driver's Akka URL from its registration and sends Identify; onReceive uses the
     * reply to get a concrete ActorRef to watch. The selection can take messages at once.
     */
    protected ActorSelection createClient(SparkDriverService.DriverRegistration registration) throws IOException {
      String akkaURL = SparkDriverService.getAkkaUrl(registration);
      ActorSelection actor = getContext().actorSelection(akkaURL);
      actor.tell(new Identify("driver"), getSelf());
      return actor;
    }

    /**
     * Polls the registration once a second for up to two minutes and logs every fifth attempt.
     * After 120 sleeps, wait reaches 120000 ms and the loop ends; if the JVM never registers, the
     * exception passes through getDriver, whose finally block still releases the lock.
     */
    private ActorSelection waitForDriverToStart() throws Exception {
      long wait = 0;
      long totalAllowedWait = TimeUnit.MINUTES.toMillis(2);
      long perAttemptWait = 1000;
      Optional<SparkDriverService.DriverRegistration> maybeRegistration = getDriverRegistration();
      int attempts = 0;
      while (!maybeRegistration.isPresent() && wait < totalAllowedWait) {
        wait += perAttemptWait;
        Thread.sleep(perAttemptWait);
        maybeRegistration = getDriverRegistration();
        if (++attempts % 5 == 0) log.info("Waiting for driver JVM to start");
      }
      if (maybeRegistration.isPresent()) {
        watchRegistrationNode(maybeRegistration);
        return createClient(maybeRegistration.get());
      } else {
        throw new IllegalStateException("driver JVM failed to start up within " + totalAllowedWait + " milliseconds; check the logs for error details.");
      }
    }

    private void watchRegistrationNode(Optional<SparkDriverService.DriverRegistration> maybeRegistration) {
      // no watch is set on the registration node
    }

    /**
     * Assembles the driver JVM: ZooKeeper connect strings and the host name as system properties,
     * optional home and logging settings, heap size, user JVM arguments, jar exclusions and
     * Spark's lib jars. DriverProcessDeathHandler tells this actor when the process ends.
     */
    protected JVM spawnJVM() throws IOException {
      JVM.Builder jvmBuilder = JVM.builder();
      // identify us as a JVM spawned driver vs another running somewhere else.
      jvmBuilder.addSystemProperty("SPARK_DRIVER", "spawned");
      // set up the right ZK connection to register with Curator
      jvmBuilder.addSystemProperty("curator.zk.connect", configurationComponent.getString("curator.zk.connect", curatorComponent.getZkConnect()));
      // Both connect strings fall back to the Curator component's own connect string when they are
      // not configured.
      jvmBuilder.addSystemProperty("com.ixsadex.apollo.solr.zk.connect", configurationComponent.getString("com.ixsadex.apollo.solr.zk.connect", curatorComponent.getZkConnect()));
      jvmBuilder.addSystemProperty("com.ixsadex.apollo.app.hostname", configurationComponent.getAppHostname());

      // pass through home and logging settings if they are defined
      setIfDefined(jvmBuilder, "apollo.home");
      setIfDefined(jvmBuilder, "spark.home");
      setIfDefined(jvmBuilder, "FUSION_LOG");
      setIfDefined(jvmBuilder, "log4j.configurationFile");
      // if the spark.io.tmpdir is set, move Java's temp dir there.
      jvmBuilder.addSystemProperty("java.io.tmpdir", configurationComponent.getString("spark.io.tmpdir", configurationComponent.getString("java.io.tmpdir", null)));

      // allocate memory for the driver JVM
      jvmBuilder.addJvmArg("-Xmx" + getDriverMemory());
      // allow users to add arbitrary JVM args
      String driverArgs = configurationComponent.getString(FUSION_SPARK_DRIVER_JVM_ARGS, null);
      // The value is split on single spaces and empty pieces are dropped, so "-Xss2m  -verbose:gc"
      // gives two arguments.
      if (driverArgs != null) {
        jvmBuilder.addJvmArgs(Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(driverArgs));
      }

      // add some "mandatory" jar exclusions (Jetty 9 and servlet-api 2.5)
      jvmBuilder.addJarExclusionPattern(".*jetty-.*9\\.\\d+\\.\\d+\\..*");
      jvmBuilder.addJarExclusionPattern(".*servlet-api-2.5.*");
      // allow users to add in additional exclusion patterns
      jvmBuilder.addJarExclusionPatterns(TypeUtils.toStringCollection(configurationComponent.getConfiguration().getList(FUSION_SPARK_DRIVER_EXCLUSION_PATTERNS, Collections.emptyList())));

      // add the jars from Spark's lib directory
      jvmBuilder.addExtraJars(getSparkLibs(findSparkHome(configurationComponent)));

      // startup the SparkDriver service
      jvmBuilder.setMainClass(SparkDriver.class);
      // have it notify us if the driver dies... send a message to ourself if it does
      jvmBuilder.setResultHandler(new DriverProcessDeathHandler(self()));

      // build the JVM and start it
      JVM jvm = jvmBuilder.build();
      log.info("JVM classpath: " + jvm.getClasspath());
      log.info(" - full command to execute: " + Arrays.toString(jvm.getCommandLine()));

      jvm.start();
      return jvm;
    }

    /**
     * Copies a configuration value into a driver system property under the same key, and only when
     * the value is set, so unset keys are not passed as null.
     */
    private void setIfDefined(JVM.Builder jvmBuilder, String key) {
      if (configurationComponent.getString(key, null) != null) {
        jvmBuilder.addSystemProperty(key, configurationComponent.getString(key, null));
      }
    }

    /**
     * Precedence: spark.home, then SPARK_HOME, then apollo.home with "/spark" appended. If
     * apollo.home is unset too, the result is "/spark".
     */
    private String findSparkHome(ConfigurationComponent configurationComponent) {
      String sparkHome;
      if (configurationComponent.getString("spark.home", null) != null) {
        sparkHome = configurationComponent.getString("spark.home", null);
        log.info("Resolved spark home to '" + sparkHome + "' using spark.home property");
      } else if (configurationComponent.getString("SPARK_HOME", null) != null) {
        sparkHome = configurationComponent.getString("SPARK_HOME", null);
        log.info("Resolved spark home to '" + sparkHome + "' using SPARK_HOME property");
      } else {
        sparkHome = configurationComponent.getString("apollo.home", "") + "/spark";
        log.info("Resolved spark home to '" + sparkHome + "' based off of the apollo.home property");
      }
      return sparkHome;
    }

    /**
     * Collects .jar and .zip files, matched case-insensitively, from the lib directory under the
     * Spark home. A missing directory yields an empty set and a warning.
     */
    private UrlSet getSparkLibs(String sparkHome) {
      File file = new File (sparkHome, "lib");
      if (file.exists() && file.isDirectory()) {

        // Get all file in the directory that are .jar or .zip files
        File [] files = file.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            String lcname = name.toLowerCase();
            return lcname.endsWith(".jar") || lcname.endsWith(".zip");
          }
        });

        // convert to URL array for UrlSet
        URL[] urls = new URL[files.length];
        int i = 0;
        for (File f : files) {
          try {
            urls[i] = f.toURI().toURL();
          } catch (MalformedURLException e) {
            log.error("Problem while converting file '" + f.getAbsolutePath() + "' to a URL. It will not be included on " +
                "the Spark driver classpath. Error was:" + e.toString());
          }
          i++;
        }

        return new UrlSet(urls);
      } else {
        log.warn("Could not find Spark lib directory. Please point to a valid Spark directory using the spark.home property or a SPARK_HOME environment variable.");
      }
      return new UrlSet(Collections.emptySet());
    }

    /**
     * Heap size for the -Xmx flag: 512m unless spark.driver.memory is set.
     */
    private String getDriverMemory() {
      return configurationComponent.getString("spark.driver.memory", "512m");
    }

    /**
     * Reads the first child listed under /spark-drivers, if that node exists and has children, and
     * parses its JSON into a DriverRegistration. With several registrations, whichever child the
     * listing returns first is used. A registration that parses to null gives absent.
     */
    protected Optional<SparkDriverService.DriverRegistration> getDriverRegistration() throws Exception {
      if (curatorComponent.get().checkExists().forPath("/spark-drivers") != null) {
        Iterator<String> iterator = curatorComponent.get().getChildren().forPath("/spark-drivers").iterator();
        if (iterator.hasNext()) {
          String path = iterator.next();
          byte[] data = curatorComponent.get().getData().usingWatcher(new CuratorWatcher() {
            @Override
            public void process(WatchedEvent event) throws Exception {
              if (event.getType() == Watcher.Event.EventType.NodeDeleted) {

              }
            }
          }).forPath("/spark-drivers/" + path);
          SparkDriverService.DriverRegistration registration = mapper.readValue(data, SparkDriverService.DriverRegistration.class);
          return Optional.fromNullable(registration);
        }
      }
      return Optional.absent();
    }

    public static Props props(final CuratorComponent curatorComponent,
                              final ConfigurationComponent configurationComponent,
                              final ObjectMapper mapper) {
      // by class: javac 9+ marks no anonymous Creator static, which Akka 2.3 refuses
      return Props.create(ClientActor.class, curatorComponent, configurationComponent, mapper);
    }
  }

  /**
   * getClient subscribes this actor to the event stream's DeadLetter events; it only logs them.
   */
  public static class DeadLetterActor extends UntypedActor {

    public void onReceive(Object message) {
      if (message instanceof DeadLetter) {
        log.error("Dead letter!: " + message);
      }
    }
  }

  /**
   * One listener per submitted job. It polls status after the launch reply, completes the response
   * on JobComplete, and stops itself. It watches the client actor held in the response, not the
   * remote driver, so it fails the job when that actor stops.
   */
  private static class JobStatusListenerActor extends UntypedActor {
    private static final Logger log = LoggerFactory.getLogger(JobStatusListenerActor.class);
    final ProxySparkResponse response;
    static final int MAX_SLEEP_MILLIS = 30000;
    private final ActorRef driver;
    /**
     * Doubled before each use, so the first delay after a status reply is 1000 ms.
     */
    int statusCheckIntervalMillis = 500;

    public JobStatusListenerActor(ProxySparkResponse response) {
      this.response = response;
      this.driver = response.driver;
    }

    @Override
    public void preStart() throws Exception {
      context().watch(driver);
    }

    @Override
    public void onReceive(Object message) {
      log.info("Received a message: " + message);
      try {
        if (message instanceof SparkDriverService.StatusResponse) {
          response.setMostRecentStatus(((SparkDriverService.StatusResponse) message).getJobStatus());
          // Schedules the next status request to whichever actor answered, with this actor as
          // sender, so polling repeats until JobComplete or Terminated stops this actor.
          getContext().system().scheduler().scheduleOnce(
                  Duration.apply(getAndIncrementSleep(), TimeUnit.MILLISECONDS),
                  sender(),
                  new SparkDriverService.StatusRequest(((SparkDriverService.StatusResponse) message).getJobId()),
                  getContext().dispatcher(), self());
        } else if (message instanceof SparkDriverService.JobComplete) {
          SparkDriverService.JobComplete jobComplete = (SparkDriverService.JobComplete) message;
          // A response is completed only once. If it has already failed, for instance through
          // Terminated, the later result is dropped, but the actor still stops.
          if (!response.isDone()) {
            response.setMostRecentStatus(jobComplete.getJobStatus());
            if (jobComplete.getException() != null) {
              response.setException(jobComplete.getException());
            } else if (jobComplete.getResponseObject() != null) {
              response.set(jobComplete.getResponseObject());
            }
          }
          context().stop(self());
        } else if (message instanceof SparkDriverService.LaunchResponse) {
          // The first poll goes out ten seconds after the launch reply; the growing delays start
          // only once status replies arrive.
          getContext().system().scheduler().scheduleOnce(
                  Duration.apply(10, TimeUnit.SECONDS),
                  sender(),
                  new SparkDriverService.StatusRequest(((SparkDriverService.LaunchResponse) message).getJobId()),
                  getContext().dispatcher(), self());
        } else if (message instanceof Terminated) {
          log.error("Received notice that our driver is dead. Marking as failed");
          // The watched actor is the client actor, so this fires when that actor stops, for
          // example when close shuts down the actor system.
          if (!response.isDone()) {
            response.setException(new RuntimeException("Spark driver process exited unexpectedly"));
          }
          context().stop(self());
        } else {
          unhandled(message);
        }
      } catch (Throwable t) {
        log.error("Unhandled error in listener actor. Failing job! ",t);
        if (!response.isDone()) {
          response.setException(t);
        }
        throw t;
      }
    }

    /**
     * Doubles and then caps: successive delays are 1000, 2000, 4000, 8000 and 16000 ms, then 30000
     * ms for every later poll.
     */
    private long getAndIncrementSleep() {
      statusCheckIntervalMillis = Math.min(MAX_SLEEP_MILLIS, statusCheckIntervalMillis * 2);
      return statusCheckIntervalMillis;
    }

    public static <T> Props props(final ProxySparkResponse<T> resp) {
      return Props.create(JobStatusListenerActor.class, resp);
    }
  }
}
