/*
 * Runs an Akka actor that accepts Spark job launch, status and shutdown messages, and advertises
 * in ZooKeeper where that actor can be reached. SparkDriverService builds an actor system through
 * Spark's AkkaUtils on a port chosen at bind time and creates one DriverActor in it. When that
 * port is positive, it then sends the actor a DriverRegistration carrying the service's random id,
 * host and bound port. The actor writes that registration as JSON into an ephemeral node under
 * /spark-drivers and deletes the node when it stops. Launches go to the SparkClient, and results
 * come back as JobComplete messages sent from a pool thread. Meanwhile the actor keeps in-flight
 * responses in a concurrent map keyed by job id, so it can answer status queries; the nested
 * serializable classes are the messages exchanged with callers.
 */
package com.ixsadex.spark.driver;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.remote.DisassociatedEvent;
import akka.remote.QuarantinedEvent;
import akka.remote.RemotingLifecycleEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.CLIMain;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.SparkClient;
import com.ixsadex.spark.SparkClientProxy;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkUtil;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.spark.SparkConf;
import org.apache.spark.util.AkkaUtils;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;

/**
 * start must run before registerService, because driverActor is set only in run. close shuts the
 * whole actor system down, which also stops the driver actor and so triggers its ZooKeeper removal
 * in postStop.
 */
public class SparkDriverService implements Closeable {
  /**
   * Parent ZooKeeper node; each driver's node is this path plus "/" plus its id.
   */
  public static final String ZK_REGISTRATION_PATH = "/spark-drivers";
  private static final Logger log = LoggerFactory.getLogger(SparkDriverService.class);
  /**
   * SYSTEM_NAME and ACTOR_NAME are the names given to the actor system and the actor in run, and
   * getAkkaUrl rebuilds the remote address from the same two constants.
   */
  private static final String SYSTEM_NAME = "fusionDriver";
  private static final String ACTOR_NAME = "Driver";
  private final String hostname;
  private final ObjectMapper mapper;
  private final EventBus eventBus;
  private final ConfigurationComponent configurationComponent;
  private SparkClient sparkClient;
  /**
   * Random UUID made once per service instance. It names the ZooKeeper node and goes into every
   * registration this service sends.
   */
  private final String id;
  /**
   * Set by run and null until then; close checks for null before shutting down.
   */
  private ActorSystem actorSystem;
  private ActorRef driverActor;

  @Inject
  public SparkDriverService(ConfigurationComponent configurationComponent, ObjectMapper mapper, EventBus eventBus) {
    // The host is read once here, and createActorSystemWithPort binds to the same configured host,
    // so the registered hostname matches the listening address.
    this.hostname = configurationComponent.getAppHostname();
    this.configurationComponent = configurationComponent;
    this.id = UUID.randomUUID().toString();
    this.mapper = mapper;
    this.eventBus = eventBus;
  }

  @WhenReady
  public void start(SparkClient client, CuratorComponent curatorComponent) throws Exception {
    this.sparkClient = client;
    int port = run(curatorComponent);
    if (port > 0) {
      registerService(driverActor, port);
    }
  }

  /**
   * Registration goes through the actor instead of writing ZooKeeper here, so the actor's own id
   * field, which it later uses to delete the node, is set from this same message. tell returns at
   * once, so a failed ZooKeeper write surfaces inside the actor, not in this caller.
   */
  public void registerService(ActorRef actor, int port) throws Exception {
    DriverRegistration registration = new DriverRegistration(id, hostname, port);
    log.debug("Asking actor to register in Zookeeper");
    actor.tell(registration, ActorRef.noSender());
  }

  @Override
  @PreDestroy
  public void close() {
    log.info("Shutting down actor system");
    if (actorSystem != null) {
      try {
        // Stopping the system stops DriverActor as well, and its postStop deletes its ZooKeeper
        // node.
        actorSystem.shutdown();
      } catch (Exception e) {
        log.error("Error stopping server: ", e);
      }
    }
  }

  /**
   * Creates the actor system, the driver actor named ACTOR_NAME and a dead-letter listener, and
   * returns the bound port. Any failure is logged and rethrown; if the system itself could not be
   * built, actorSystem stays unset.
   */
  public int run(CuratorComponent curatorComponent)  {
    try {
      Tuple2<ActorSystem, Object> actorSystemAndPort = createActorSystemWithPort(configurationComponent, SYSTEM_NAME);
      // The second tuple element arrives as a boxed Scala Int typed as Object, so it is read back
      // through its string form, e.g. 41234 becomes "41234" and then 41234.
      int port = Integer.parseInt(actorSystemAndPort._2().toString());
      actorSystem = actorSystemAndPort._1();
      driverActor = actorSystem.actorOf(DriverActor.props(eventBus, sparkClient, curatorComponent, mapper), ACTOR_NAME);

      final ActorRef deadLetter = actorSystem.actorOf(Props.create(SparkClientProxy.DeadLetterActor.class));
      // Every DeadLetter published on this system's event stream is delivered to the
      // SparkClientProxy.DeadLetterActor created just above.
      actorSystem.eventStream().subscribe(deadLetter, DeadLetter.class);

      log.info("server is listening on " + port + ". Driver actor is available at " + driverActor);
      return port;
    } catch (Exception e) {
      log.error("Error starting server: ", e);
      throw(e);
    }
  }

  /**
   * Serializer properties and the configured Spark properties are copied into one SparkConf, which
   * also feeds the SecurityManager. Port 0 asks for any free port, and the port actually bound
   * comes back as the tuple's second element.
   */
  protected static Tuple2<ActorSystem, Object> createActorSystemWithPort(ConfigurationComponent configurationComponent, String name) {
    final SparkConf sparkConf = new SparkConf();
    SparkUtil.setSerializerProperties(sparkConf);
    SparkUtil.setSparkProperties(sparkConf, configurationComponent.getConfiguration());
    return AkkaUtils.createActorSystem(
        name,
        configurationComponent.getAppHostname(),
        0,
        sparkConf,
        new org.apache.spark.SecurityManager(sparkConf)
    );
  }

  /**
   * Drops the port from the tuple; the system still listens on the free port picked at bind time.
   */
  public static ActorSystem createActorSystem(ConfigurationComponent configurationComponent, String name) {
    return createActorSystemWithPort(configurationComponent, name)._1();
  }

  public static String getAkkaUrl(DriverRegistration registration) {
    return "akka.tcp://" + SYSTEM_NAME + "@" + registration.getHostname() + ":" + registration.getPort()
        + "/user/" + ACTOR_NAME;
  }

  /**
   * Akka hands this actor one message at a time, but Responder callbacks run on responsePool
   * threads and also touch responses, which is why that map is concurrent.
   */
  public static class DriverActor extends UntypedActor {
    private static final Logger log = LoggerFactory.getLogger(DriverActor.class);

    /**
     * Runs job-completion listeners, creating threads as needed and reusing idle ones.
     */
    ExecutorService responsePool = Executors.newCachedThreadPool();

    private final EventBus eventBus;
    private final SparkClient sparkClient;
    private final CuratorComponent curatorComponent;
    private final ObjectMapper mapper;
    /**
     * Node id taken from the last DriverRegistration received; both registerService and
     * unregisterService build the node path from this field.
     */
    private String id;
    /**
     * The registration this actor last wrote to ZooKeeper. It is handed on to the next instance on
     * restart.
     */
    private DriverRegistration registration;

    /**
     * In-flight jobs keyed by the SparkResponse id. Entries are added on launch and removed by
     * Responder once the job completes, so status requests after completion get the empty reply.
     */
    ConcurrentMap<String, SparkResponseHolder> responses = new ConcurrentHashMap<>();

    public DriverActor(EventBus eventBus, SparkClient sparkClient, CuratorComponent curatorComponent, ObjectMapper mapper) {
      this.eventBus = eventBus;
      this.sparkClient = sparkClient;
      this.curatorComponent = curatorComponent;
      this.mapper = mapper;
    }

    @Override
    public void preStart() throws Exception {
      log.info("Starting!");
      // DisassociatedEvent and QuarantinedEvent reach onReceive only through this subscription.
      context().system().eventStream().subscribe(self(), RemotingLifecycleEvent.class);
    }

    @Override
    public void postStop() throws Exception {
      log.info("Stopping...");
      // Deletes the node at the path built from the id of the last registration received.
      unregisterService();
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) throws Exception {
      // The default pre-restart removes the node; the fresh instance registers again from this
      // message, sent first so that a failing removal cannot skip it.
      if (registration != null) {
        self().tell(registration, ActorRef.noSender());
      }
      super.preRestart(reason, message);
    }

    public void onReceive(Object message) throws Exception {
      // Each branch matches on the concrete message class. Anything else goes to unhandled, which
      // Akka publishes as an UnhandledMessage.
      log.debug("Got a " + message);
      try {
        if (message instanceof LaunchRequest) {
          log.debug("Got a LaunchRequest: " + message);
          handleLaunchRequest((LaunchRequest) message);
        } else if (message instanceof StatusRequest) {
          log.debug("Got a StatusRequest: " + message);
          handleStatusRequest((StatusRequest) message);
        } else if (message instanceof ShutdownRequest) {
          log.warn("Received a shutdown request from " + sender() + "; shutting down");
          shutdown();
        } else if (message instanceof DriverRegistration) {
          // id is set before the write because registerService builds the node path from this
          // field. registration is stored only after the write succeeds, so a failed write leaves
          // the previous registration for preRestart to resend.
          id = ((DriverRegistration) message).getId();
          registerService(curatorComponent, (DriverRegistration) message);
          registration = (DriverRegistration) message;
        } else if (message instanceof DisassociatedEvent) {
          log.info("Received word that " + ((DisassociatedEvent)message).getRemoteAddress() + " disassociated");
        } else if (message instanceof QuarantinedEvent) {
          // Quarantine of any address other than this actor's own is ignored.
          if (isMe(((QuarantinedEvent)message).address())) {
            log.error("Received word that I have been quarantined. Shutting down");
            shutdown();
          }
        } else if (message instanceof Terminated) {
          log.info("Got a termination message for " + ((Terminated) message).actor() + ": " + message.toString());
        } else {
          log.debug("Didn't understand request of type " + message.getClass());
          unhandled(message);
        }
      } catch (Throwable e) {
        log.error("Unhandled error in driver. Failing!", e);
        throw e;
      }
    }

    /**
     * True only for a non-null address that equals the address in this actor's own path.
     */
    protected boolean isMe(Address address) {
      return address!=null && address.equals(self().path().address());
    }

    /**
     * Stops this actor, then posts a CLIMain.ShutdownEvent naming the current sender to the Guava
     * event bus, then shuts down the whole actor system. Because stop is asynchronous, the later
     * steps still run.
     */
    public void shutdown() {
      log.info("Shutting down");
      getContext().stop(self());
      eventBus.post(new CLIMain.ShutdownEvent("Shutdown requested from " + sender()));
      getContext().system().shutdown();
    }

    /**
     * A null job id gets no reply at all. For a known job, the status goes to the asker and, when
     * that is a different actor, also to the replyTo given at launch, so the launcher sees polls
     * made by others. An unknown or already finished job gets a StatusResponse with the asked id
     * and an empty list.
     */
    public void handleStatusRequest(StatusRequest message) {
      String id = message.getJobId();
      if (id != null) {
        SparkResponseHolder response = responses.get(id);
        if (response != null) {
          log.debug("Sending status response back to " + sender());
          StatusResponse statusResponse = new StatusResponse(response.response.getId(), response.response.getStatus());
          sender().tell(statusResponse, self());
          if (!response.replyTo.equals(sender())) {
            response.replyTo.tell(statusResponse, self());
          }
        } else {
          log.warn("Got a status request for job " + id + " but we have no job by that name");
          sender().tell(new StatusResponse(id, Collections.<SparkClient.SparkJobStatus>emptyList()), self());
        }
      }
    }

    public void handleLaunchRequest(LaunchRequest message) {
      try {
        // A failure thrown by submitJob here is turned into a JobComplete in the catch below
        // instead of failing the actor.
        SparkClient.SparkResponse response = sparkClient.submitJob(message.getJob());
        // The listener notifies both the launch's replyTo and the actor that sent the
        // LaunchRequest, and it runs on responsePool rather than on the actor's thread.
        response.addListener(new Responder(Arrays.asList(message.getReplyTo(), sender()), self(), response), responsePool);
        // Stored under the client's own job id, which is the id LaunchResponse returns and
        // StatusRequest must carry.
        responses.put(response.getId(), new SparkResponseHolder(response, message.getReplyTo()));
        // LaunchResponse takes requestId first and jobId second, so the caller can match the reply
        // to its request.
        getSender().tell(new LaunchResponse(message.getRequestId(), response.getId()), self());
      } catch (Exception e) {
        log.error("Error starting job: ", e);
        // No job id exists after a failed submit, so a fresh id with the prefix failed- is made.
        // It is never put into responses, so a status request for it gets the empty reply.
        String jobId = "failed-" + UUID.randomUUID().toString();
        // Marked not cancelled, with no response object and the submit exception carried in the
        // message.
        JobComplete jobCompleteMsg = new JobComplete(jobId, Collections.<SparkClient.SparkJobStatus>emptyList(), false, null, e);
        getSender().tell(jobCompleteMsg, self());
        message.getReplyTo().tell(jobCompleteMsg, self());
      }
    }

    public static Props props(final EventBus eventBus,
                              final SparkClient sparkClient,
                              final CuratorComponent curatorComponent,
                              final ObjectMapper mapper)
    {
      // by class: javac 9+ marks no anonymous Creator static, which Akka 2.3 refuses
      return Props.create(DriverActor.class, eventBus, sparkClient, curatorComponent, mapper);
    }

    private void registerService(CuratorComponent curatorComponent, DriverRegistration registration) throws Exception {
      log.debug("Registering in Zookeeper");
      // The node is ephemeral, so ZooKeeper removes it when the curator session ends even if
      // postStop never runs. Missing parents such as /spark-drivers are created on first use. The
      // node's data is the registration as JSON with id, hostname and port. If a node already
      // exists at that path, create throws, and the error reaches the rethrow in onReceive.
      curatorComponent.get().create()
        .creatingParentsIfNeeded()
        .withMode(CreateMode.EPHEMERAL)
        .forPath(ZK_REGISTRATION_PATH+"/"+id, mapper.writeValueAsBytes(registration));
    }

    private void unregisterService() throws Exception {
      curatorComponent.get().delete()
        .forPath(ZK_REGISTRATION_PATH+"/"+id);
    }

    /**
     * Inner class, so it can remove entries from the enclosing actor's responses map. It runs on
     * responsePool once the job's response completes.
     */
    private class Responder implements Runnable {
      private final List<ActorRef> replyTo;
      private final SparkClient.SparkResponse response;
      private final ActorRef from;

      public Responder(List<ActorRef> replyTo, ActorRef from, SparkClient.SparkResponse response) {
        this.replyTo = replyTo;
        this.from = from;
        this.response = response;
      }

      @Override
      public void run() {
        // The JobComplete constructor reads the job's result, so a failed job carries its cause
        // instead of a response object.
        JobComplete jobCompleteMsg = new JobComplete(response);
        for (ActorRef actorRef : replyTo) {
          actorRef.tell(jobCompleteMsg, from);
        }
        // Removal comes after the notifications, so a status request that races with completion
        // can still find the job.
        responses.remove(response.getId());
      }
    }


  }

  /**
   * Pairs a running job's response with the launcher's replyTo, so status answers can also be sent
   * to that actor.
   */
  private static class SparkResponseHolder {
    final SparkClient.SparkResponse response;
    final ActorRef replyTo;

    private SparkResponseHolder(SparkClient.SparkResponse response, ActorRef replyTo) {
      this.response = response;
      this.replyTo = replyTo;
    }
  }

  /**
   * Asks the driver to submit a job. The sender gets a LaunchResponse and later a JobComplete;
   * replyTo gets the JobComplete and copies of status answers. When submission fails, both get an
   * immediate JobComplete.
   */
  public static class LaunchRequest implements Serializable {
    private final String requestId;
    private final SparkJob job;
    private final ActorRef replyTo;

    public LaunchRequest(String requestId, SparkJob job, ActorRef replyTo) {
      this.requestId = requestId;
      this.job = job;
      this.replyTo = replyTo;
    }

    public String getRequestId() {
      return requestId;
    }

    public SparkJob getJob() {
      return job;
    }

    public ActorRef getReplyTo() {
      return replyTo;
    }

    @Override
    public String toString() {
      return "LaunchRequest{" +
        "requestId='" + requestId + '\'' +
        ", job=" + job +
        ", replyTo=" + replyTo +
        '}';
    }

    /**
     * Only requestId and job take part in equality and hashing, so two requests that differ only
     * in replyTo are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LaunchRequest)) return false;

      LaunchRequest that = (LaunchRequest) o;

      if (requestId != null ? !requestId.equals(that.requestId) : that.requestId != null) return false;
      if (job != null ? !job.equals(that.job) : that.job != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = requestId != null ? requestId.hashCode() : 0;
      result = 31 * result + (job != null ? job.hashCode() : 0);
      return result;
    }
  }


  /**
   * Acknowledges a launch and carries the job id that status requests must use.
   */
  public static class LaunchResponse implements Serializable {
    final String jobId;
    final String requestId;

    public LaunchResponse(String requestId, String jobId) {
      this.jobId = jobId;
      this.requestId = requestId;
    }

    public String getJobId() {
      return jobId;
    }

    public String getRequestId() {
      return requestId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LaunchResponse)) return false;

      LaunchResponse that = (LaunchResponse) o;

      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      return requestId != null ? requestId.equals(that.requestId) : that.requestId == null;

    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (requestId != null ? requestId.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "LaunchResponse{" +
        "jobId='" + jobId + '\'' +
        ", requestId='" + requestId + '\'' +
        '}';
    }
  }

  /**
   * Final outcome of one job. exception is set for a failure, and responseObject holds the result
   * on success.
   */
  public static class JobComplete implements Serializable {
    String jobId;
    Object responseObject;
    Throwable exception;
    List<SparkClient.SparkJobStatus> jobStatus;
    boolean cancelled = false;

    public JobComplete(String jobId, List<SparkClient.SparkJobStatus> jobStatus, boolean cancelled, Object responseObject, Throwable exception) {
      this.jobId = jobId;
      this.jobStatus = jobStatus;
      this.cancelled = cancelled;
      this.responseObject = responseObject;
      this.exception = exception;
    }

    /**
     * jobId, status and cancelled are read before get, so they survive a failing get. An
     * ExecutionException is unwrapped to its cause and an InterruptedException is kept as it is;
     * in both cases responseObject stays null.
     */
    public JobComplete(SparkClient.SparkResponse<?> response) {
      try {
        this.jobId = response.getId();
        this.jobStatus = response.getStatus();
        this.cancelled = response.isCancelled();
        this.responseObject = response.get();
        this.exception = null;
      } catch (InterruptedException e) {
        this.exception = e;
      } catch (ExecutionException e) {
        this.exception = e.getCause();
      }
    }

    public String getJobId() {
      return jobId;
    }

    public Object getResponseObject() {
      return responseObject;
    }

    public Throwable getException() {
      return exception;
    }

    public List<SparkClient.SparkJobStatus> getJobStatus() {
      return jobStatus;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public String toString() {
      return "JobComplete{" +
        "jobId='" + jobId + '\'' +
        ", responseObject=" + responseObject +
        ", exception=" + exception +
        ", jobStatus=" + jobStatus +
        ", cancelled=" + cancelled +
        '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof JobComplete)) return false;

      JobComplete that = (JobComplete) o;

      if (cancelled != that.cancelled) return false;
      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      if (responseObject != null ? !responseObject.equals(that.responseObject) : that.responseObject != null) return false;
      // Throwable does not override equals, so two completions holding different exception objects
      // compare unequal.
      if (exception != null ? !exception.equals(that.exception) : that.exception != null) return false;
      return jobStatus != null ? jobStatus.equals(that.jobStatus) : that.jobStatus == null;

    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (responseObject != null ? responseObject.hashCode() : 0);
      result = 31 * result + (exception != null ? exception.hashCode() : 0);
      result = 31 * result + (jobStatus != null ? jobStatus.hashCode() : 0);
      result = 31 * result + (cancelled ? 1 : 0);
      return result;
    }
  }

  /**
   * A null job id is accepted here, but the driver sends no reply to such a request.
   */
  public static class StatusRequest implements Serializable {
    private final String jobId;

    public StatusRequest(String id) {
      jobId = id;
    }

    public String getJobId() {
      return jobId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StatusRequest)) return false;

      StatusRequest that = (StatusRequest) o;

      return jobId != null ? jobId.equals(that.jobId) : that.jobId == null;

    }

    @Override
    public int hashCode() {
      return jobId != null ? jobId.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "StatusRequest{" +
        "jobId='" + jobId + '\'' +
        '}';
    }
  }

  /**
   * Status of one job. An empty list is what the driver sends for a job it does not know or that
   * has already finished.
   */
  public static class StatusResponse implements Serializable {
    final String jobId;
    final List<SparkClient.SparkJobStatus> jobStatus;

    public StatusResponse(String id, List<SparkClient.SparkJobStatus> status) {
      jobId = id;
      jobStatus = status;
    }

    public String getJobId() {
      return jobId;
    }

    public List<SparkClient.SparkJobStatus> getJobStatus() {
      return jobStatus;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StatusResponse)) return false;

      StatusResponse that = (StatusResponse) o;

      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      return jobStatus != null ? jobStatus.equals(that.jobStatus) : that.jobStatus == null;

    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (jobStatus != null ? jobStatus.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "StatusResponse{" +
        "jobId='" + jobId + '\'' +
        ", jobStatus=" + jobStatus +
        '}';
    }
  }

  /**
   * Carries no data; any instance makes the driver stop itself and its whole actor system.
   */
  public static class ShutdownRequest implements Serializable {

  }

  public static class DriverRegistration {
    private final String hostname;
    private final int port;
    private final String id;

    @JsonCreator
    public DriverRegistration(@JsonProperty("id") String id, @JsonProperty("hostname") String hostname, @JsonProperty("port") int port) {
      this.id = id;
      this.hostname = hostname;
      this.port = port;
    }

    @JsonProperty
    public String getHostname() {
      return hostname;
    }

    @JsonProperty
    public int getPort() {
      return port;
    }

    @JsonProperty
    public String getId() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DriverRegistration)) return false;

      DriverRegistration that = (DriverRegistration) o;

      if (port != that.port) return false;
      if (hostname != null ? !hostname.equals(that.hostname) : that.hostname != null) return false;
      return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
      int result = hostname != null ? hostname.hashCode() : 0;
      result = 31 * result + port;
      result = 31 * result + (id != null ? id.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "DriverRegistration{" +
        "hostname='" + hostname + '\'' +
        ", port=" + port +
        ", id='" + id + '\'' +
        '}';
    }
  }
}
