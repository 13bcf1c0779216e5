/*
 * Exercises the scheduler and messaging services of the running program from outside, against
 * servers the test starts itself. Class setup first waits for both services to register. It then
 * starts a local HTTP target that records each request, a GreenMail SMTP server on a free port,
 * the Slack stub, a log appender on LoggingMessageService, and a ZooKeeper client under the
 * "apollo" namespace. Tests compare what these received with the program's answers, polling
 * through await because schedules and sends complete asynchronously. The program keeps running
 * after the class, so teardown removes the smtp and slack services that point at these servers.
 * Each messaging test re-adds them through addServices, so it does not rely on another test
 * running first.
 */
package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.service.RunningProgram.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixsadex.apollo.messaging.log.LoggingMessageService;
import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;
import com.ixsadex.stubs.SlackStub;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler and the messaging services, through the running program: schedules
 * calling a server of the test, the program's own services and Solr; messages to the log, a real
 * SMTP server (GreenMail) and the Slack stand-in; the message query stages.
 */
public class SchedulerAndMessagingTest {

  /** What the test's http:// target received, "METHOD path" a request. */
  private static final List<String> HITS = new CopyOnWriteArrayList<>();
  /** What the log message service wrote, "LEVEL message" a line. */
  private static final List<String> LOGGED = new CopyOnWriteArrayList<>();

  /**
   * Local HTTP server that the schedules call; its handler fills HITS.
   */
  private static HttpServer target;
  /**
   * SMTP server the smtp message service sends to; mailed searches what it received.
   */
  private static GreenMail mail;
  private static SlackStub slack;
  /**
   * Copies LoggingMessageService's output into LOGGED; it is detached again in stop.
   */
  private static AbstractAppender logCapture;
  /**
   * ZooKeeper client rooted at the "apollo" namespace, used to read and overwrite the scheduler's
   * redirect entry.
   */
  private static CuratorFramework zk;
  /**
   * The program's base URL from start(), compared with the leader entry.
   */
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    base = RunningProgram.start();
    // Nothing else starts until /nodes/up lists both services, since the calls below need them
    // registered.
    await("the scheduler and messaging services register", () -> {
      String up = call("GET", "/nodes/up", null).body;
      return up.contains("\"scheduler-v1\"") && up.contains("\"messaging-v1\"");
    });
    // a collection to search; the program makes "messages" itself
    int status = call("POST", "/collections", "{\"id\":\"scheduling\"}").status;
    // 409 is accepted because the collection can already exist in the same running program.
    assertTrue("scheduling collection: " + status, status == 200 || status == 409);

    // Port 0 lets the system choose a free port; targetUrl reads it back.
    target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    target.createContext("/", exchange -> {
      // Only the path is recorded, so "GET /once" matches whatever query the request carried.
      HITS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      byte[] pong = "pong".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, pong.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(pong);
      }
    });
    target.start();
    int smtpPort;
    // A free port is found by opening and closing a socket, then given to GreenMail; addServices
    // later reads it back from GreenMail.
    try (ServerSocket socket = new ServerSocket(0)) {
      smtpPort = socket.getLocalPort();
    }
    mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    slack = new SlackStub(0);

    logCapture = new AbstractAppender("scheduling", null, null) {
      @Override
      public void append(LogEvent event) {
        // Each event is stored as its level plus the formatted message, so assertions can check
        // the "WARN " or "ERROR " prefix.
        LOGGED.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
      }
    };
    logCapture.start();
    ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(LoggingMessageService.class)).addAppender(logCapture);

    zk = CuratorFrameworkFactory.builder().connectString(RunningProgram.zkConnect()).namespace("apollo")
        .retryPolicy(new RetryOneTime(200)).build();
    zk.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    // the program outlives this class: leave it no services pointing at the stopped servers
    call("DELETE", "/messaging/services/smtp", null);
    call("DELETE", "/messaging/services/slack", null);
    ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(LoggingMessageService.class)).removeAppender(logCapture);
    zk.close();
    slack.close();
    mail.stop();
    target.stop(0);
  }

  /** The SMTP service on GreenMail and the Slack service on its stand-in, added or replaced. */
  private static void addServices() throws Exception {
    // 204 is expected whether the service is new or replaced, which lets every messaging test call
    // this again.
    assertEquals(204, call("POST", "/messaging/services",
        "{\"type\":\"smtp\",\"host\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort() + "}").status);
    // Each call sets the Slack token back to "xoxb-first", undoing the update in
    // messageServicesAreAddedListedUpdatedAndRemoved; the token check in
    // messagesAreSentThroughEachServiceAndScheduled relies on this.
    assertEquals(204, call("POST", "/messaging/services",
        "{\"type\":\"slack\",\"token\":\"xoxb-first\",\"apiUrl\":\"" + slack.apiUrl() + "\"}").status);
  }

  /** A schedule of the test (creatorType "scheduling"); fields: more of its fields, each after a comma. */
  private static String schedule(String id, long startTime, String fields, String uri) {
    // Built by concatenation without escaping, so id and uri must not hold quotes; fields is
    // either empty or starts with a comma.
    return "{\"id\":\"" + id + "\",\"creatorType\":\"scheduling\",\"startTime\":" + startTime + fields
        + ",\"callParams\":{\"uri\":\"" + uri + "\"}}";
  }

  private static String targetUrl(String path) {
    // Addresses the local HTTP server's chosen port; path is what then shows up in HITS.
    return "http://127.0.0.1:" + target.getAddress().getPort() + path;
  }

  /** The details (the call's result) of the first run in the job history of a schedule. */
  private static Map<?, ?> firstRun(String id) throws Exception {
    // Waits until the history answers 200, since the schedule may not have run yet.
    await("a run of " + id, () -> call("GET", "/history/scheduler/items/" + id, null).status == 200);
    List<?> events = (List<?>) call("GET", "/history/scheduler/items/" + id, null).json(Map.class).get("events");
    // The first event is taken as the first run: its status must be "ok", and its details hold the
    // call's result, such as the entity.
    Map<?, ?> run = (Map<?, ?>) events.get(0);
    assertEquals(run.toString(), "ok", run.get("status"));
    return (Map<?, ?>) run.get("details");
  }

  /** The mail GreenMail received with this subject. */
  private static MimeMessage mailed(String subject) throws Exception {
    // A one-element array lets the lambda store the match; with several mails of the same subject,
    // the last one found wins.
    MimeMessage[] found = new MimeMessage[1];
    await("a mail '" + subject + "'", () -> {
      for (MimeMessage received : mail.getReceivedMessages()) {
        if (subject.equals(received.getSubject())) {
          found[0] = received;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  private static List<Map<String, Object>> slackPosts(String channel) {
    List<Map<String, Object>> posts = slack.posts();
    // Keeps only the posts to the given channel, so each test reads its own channel even when
    // others posted elsewhere.
    posts.removeIf(post -> !channel.equals(post.get("channel")));
    return posts;
  }

  private static void await(String what, Callable<Boolean> condition) throws Exception {
    // Polls every 200 ms for up to 30 s. The condition is checked before any sleep, so one that
    // already holds returns at once. An exception from the condition ends the wait immediately.
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(200);
    }
  }

  @Test
  public void schedulesAreKeptAndRunTheirCallsIntoTheJobHistory() throws Exception {
    // All one-off schedules start now, so each runs as soon as the scheduler picks it up.
    long now = System.currentTimeMillis();
    assertEquals(200, call("POST", "/scheduler/schedules", schedule("s_http", now, "", targetUrl("/once"))).status);
    assertEquals(200, call("POST", "/scheduler/schedules", schedule("s_service", now, "", "service://messaging/types")).status);
    assertEquals(200, call("POST", "/scheduler/schedules", schedule("s_solr", now, "", "solr://scheduling/select?q=*:*")).status);
    assertEquals(200, call("POST", "/scheduler/schedules", schedule("s_query", now, "", "service://scheduler/schedules?creatorType=nobody")).status);
    // The encoded filter matches no document, so numFound 0 below shows the filter was applied.
    assertEquals(200, call("POST", "/scheduler/schedules", schedule("s_solr_fq", now, "", "solr://scheduling/select?q=*:*&fq=%7B!term%20f=id%7Dnone")).status);
    assertEquals(200, call("POST", "/scheduler/schedules", "{\"id\":\"s_solr_post\",\"creatorType\":\"scheduling\",\"startTime\":" + now
        + ",\"callParams\":{\"uri\":\"solr://scheduling/update?commit=true\",\"method\":\"POST\","
        + "\"entity\":\"<add><doc><field name=\\\"id\\\">posted</field></doc></add>\"}}").status);
    String everySecond = schedule("s_every", now, ",\"repeatUnit\":\"SECOND\",\"interval\":1", targetUrl("/every"));
    // Repeats every second; the reply names its trigger as the id followed by an underscore.
    assertTrue(call("POST", "/scheduler/schedules", everySecond).body.contains("\"trigger\":\"s_every_"));
    // Posting the same id again is refused with 409 instead of replacing the schedule.
    assertEquals(409, call("POST", "/scheduler/schedules", everySecond).status);
    String listed = call("GET", "/scheduler/schedules?creatorType=scheduling", null).body;
    for (String id : Arrays.asList("s_http", "s_service", "s_solr", "s_every")) {
      assertTrue(listed, listed.contains("\"id\":\"" + id + "\""));
    }
    assertEquals("SECOND", call("GET", "/scheduler/schedules/s_every", null).json(Map.class).get("repeatUnit"));

    // The target's "pong" body comes back as the run's entity.
    assertEquals("pong", firstRun("s_http").get("entity"));
    assertTrue(HITS.contains("GET /once"));
    assertTrue(firstRun("s_service").get("entity").toString().contains("\"slack\""));
    assertTrue(firstRun("s_solr").get("entity").toString().contains("numFound"));
    // the query of a service:// or solr:// call goes with it, a value holding "=" whole
    assertEquals("[]", firstRun("s_query").get("entity"));
    String filtered = firstRun("s_solr_fq").get("entity").toString();
    // Without wt the Solr answer is XML, hence the attribute form numFound="0".
    assertTrue(filtered, filtered.contains("numFound=\"0\""));
    // a POST with an entity keeps its query too: its commit makes the document searchable at once
    firstRun("s_solr_post");
    // Checked against Solr directly, bypassing the program; the four-argument call takes a full
    // URL.
    assertTrue(call("GET", RunningSolr.solrUrl() + "/scheduling/select?wt=json&q=id:posted", null, null).body.contains("\"numFound\":1,"));
    // The every-second schedule must hit /every at least twice before its job is removed.
    await("two runs of s_every", () -> HITS.stream().filter("GET /every"::equals).count() >= 2);

    assertTrue(call("GET", "/scheduler/jobs", null).body.contains("\"id\":\"s_every\""));
    assertEquals("s_every", call("GET", "/scheduler/jobs/s_every", null).json(Map.class).get("id"));
    // Deleting the job answers 204 while the schedule itself remains, as the PUT below shows.
    assertEquals(204, call("DELETE", "/scheduler/jobs/s_every", null).status);
    // deactivated by an update, the schedule stays and its job goes
    assertEquals(204, call("PUT", "/scheduler/schedules/s_every",
        schedule("s_every", now, ",\"active\":false,\"repeatUnit\":\"SECOND\",\"interval\":1", targetUrl("/every"))).status);
    assertEquals(false, call("GET", "/scheduler/schedules/s_every", null).json(Map.class).get("active"));
    assertEquals(404, call("GET", "/scheduler/jobs/s_every", null).status);

    for (String id : Arrays.asList("s_http", "s_service", "s_solr", "s_query", "s_solr_fq", "s_solr_post", "s_every")) {
      // Each schedule made here is deleted, so none keeps calling the target after the class stops
      // it.
      assertEquals(204, call("DELETE", "/scheduler/schedules/" + id, null).status);
    }
    assertEquals(404, call("GET", "/scheduler/schedules/s_every", null).status);
    // A PUT does not create a missing schedule.
    assertEquals(404, call("PUT", "/scheduler/schedules/s_every", everySecond).status);
    // After deletion, the job history of s_http answers 204, not the 200 that firstRun waits for.
    assertEquals(204, call("GET", "/history/scheduler/items/s_http", null).status);
  }

  @Test
  public void onlyTheLeaderRunsSchedulesAndOtherNodesRedirectToIt() throws Exception {
    // This node reports itself leader; the entry holds its scheduler URL as a JSON string, quotes
    // included.
    assertTrue(call("GET", "/scheduler/status", null).body.contains("\"leader\":true"));
    String entry = "/stateful/scheduler/_redirect";
    byte[] leader = zk.getData().forPath(entry);
    assertEquals("\"" + base + "/scheduler\"", new String(leader, StandardCharsets.UTF_8));

    // another node takes the lead: this one sends the schedule calls there and keeps answering reads
    String other = "http://127.0.0.1:" + target.getAddress().getPort() + "/api/apollo/v1/scheduler";
    // Points the entry at the test's HTTP target, which poses as another node's scheduler.
    zk.setData().forPath(entry, ("\"" + other + "\"").getBytes(StandardCharsets.UTF_8));
    try {
      HttpURLConnection post = (HttpURLConnection) new URL(base + "/scheduler/schedules").openConnection();
      // Keeps the 307 itself visible as the response code instead of following it.
      post.setInstanceFollowRedirects(false);
      post.setRequestMethod("POST");
      post.setRequestProperty("Content-Type", "application/json");
      post.setDoOutput(true);
      try (OutputStream out = post.getOutputStream()) {
        out.write(schedule("s_elsewhere", System.currentTimeMillis(), "", targetUrl("/elsewhere")).getBytes(StandardCharsets.UTF_8));
      }
      // A write is redirected with 307 to the entry's URL plus the request's path under the
      // scheduler.
      assertEquals(307, post.getResponseCode());
      assertEquals(other + "/schedules", post.getHeaderField("Location"));
      // Reads still answer locally, and the redirected POST created nothing here.
      assertEquals(200, call("GET", "/scheduler/schedules", null).status);
      assertEquals(404, call("GET", "/scheduler/schedules/s_elsewhere", null).status);
    } finally {
      // The original bytes are restored even on failure, so later tests find this node leading
      // again.
      zk.setData().forPath(entry, leader);
    }
  }

  @Test
  public void messageServicesAreAddedListedUpdatedAndRemoved() throws Exception {
    // log, smtp and slack must appear both among the types and among the schema keys.
    assertTrue(call("GET", "/messaging/types", null).json(List.class).containsAll(Arrays.asList("log", "smtp", "slack")));
    assertTrue(call("GET", "/messaging/schema", null).json(Map.class).keySet().containsAll(Arrays.asList("log", "smtp", "slack")));
    Map<?, ?> smtpSchema = call("GET", "/messaging/schema/smtp", null).json(Map.class);
    assertTrue(smtpSchema.toString(), ((Map<?, ?>) smtpSchema.get("properties")).containsKey("host"));

    addServices();
    String services = call("GET", "/messaging/services", null).body;
    for (String type : Arrays.asList("log", "smtp", "slack")) {
      // The log service is listed even though addServices adds only smtp and slack.
      assertTrue(services, services.contains("\"serviceType\":\"" + type + "\""));
    }
    assertEquals(204, call("PUT", "/messaging/services/slack",
        "{\"type\":\"slack\",\"token\":\"xoxb-second\",\"apiUrl\":\"" + slack.apiUrl() + "\"}").status);
    // The PUT replaced the token, and the listing shows the new one.
    assertTrue(call("GET", "/messaging/services", null).body.contains("\"token\":\"xoxb-second\""));
    // the schema refuses an SMTP service without a host
    assertEquals(400, call("POST", "/messaging/services", "{\"type\":\"smtp\",\"port\":25}").status);

    assertEquals(204, call("DELETE", "/messaging/services/smtp", null).status);
    assertFalse(call("GET", "/messaging/services", null).body.contains("\"serviceType\":\"smtp\""));
    // Removing a service that is already gone answers 400.
    assertEquals(400, call("DELETE", "/messaging/services/smtp", null).status);
  }

  @Test
  public void messagesAreSentThroughEachServiceAndScheduled() throws Exception {
    // Re-adding sets the Slack token back to "xoxb-first", which is checked below.
    addServices();
    Map<?, ?> sent = call("POST", "/messaging/send", "["
        + "{\"id\":\"m_log\",\"type\":\"log\",\"subject\":\"Log subject\",\"body\":\"to the log\",\"params\":{\"level\":\"warn\"}},"
        + "{\"id\":\"m_mail\",\"type\":\"smtp\",\"to\":[\"ops@example.com\"],\"from\":\"apollo@example.com\",\"subject\":\"Mail subject\",\"body\":\"by mail\"},"
        + "{\"id\":\"m_slack\",\"type\":\"slack\",\"to\":[\"#general\"],\"from\":\"apollo\",\"subject\":\"Hi\",\"body\":\"on slack\"}]").json(Map.class);
    Map<?, ?> receipts = (Map<?, ?>) sent.get("receipts");
    // The log service's receipt is the word "logged"; the SMTP receipt is the Message-ID that
    // GreenMail received.
    assertEquals("logged", receipts.get("m_log"));
    assertEquals(false, sent.get("rateLimited"));
    assertEquals(0, sent.get("errorCode"));
    // The "warn" level param makes the log line come out at WARN.
    assertTrue(LOGGED.toString(), LOGGED.stream().anyMatch(line -> line.startsWith("WARN ") && line.contains("to the log")));
    MimeMessage received = mailed("Mail subject");
    assertEquals("ops@example.com", received.getAllRecipients()[0].toString());
    assertEquals(received.getMessageID(), receipts.get("m_mail"));
    Map<String, Object> post = slackPosts("#general").get(0);
    // The subject is posted in bold between asterisks, followed by a newline and the body.
    assertEquals("*Hi*\non slack", post.get("text"));
    assertEquals("xoxb-first", post.get("token"));

    // scheduled: stored in Solr, listed, sent at its time, sent now, updated and deleted
    long at = System.currentTimeMillis() + 3000;
    Map<?, ?> scheduled = call("POST", "/messaging/send", "[{\"id\":\"m_later\",\"type\":\"slack\",\"to\":[\"#later\"],"
        + "\"body\":\"later\",\"schedule\":{\"id\":\"m_later_schedule\",\"startTime\":" + at + "}}]").json(Map.class);
    assertTrue(scheduled.toString(), ((Map<?, ?>) scheduled.get("scheduled")).containsKey("m_later"));
    Map<?, ?> listed = (Map<?, ?>) call("GET", "/messaging/scheduled", null).json(Map.class).get("m_later");
    // The stored schedule calls the messaging service's send path with this type and message id.
    assertEquals("service://messaging/send/slack/m_later", ((Map<?, ?>) listed.get("callParams")).get("uri"));
    await("m_later in Solr", () -> {
      // Each poll commits the messages collection first, so a freshly stored message becomes
      // searchable.
      call("GET", RunningSolr.solrUrl() + "/messages/update?commit=true", null, null);
      return call("GET", RunningSolr.solrUrl() + "/messages/select?wt=json&q=id:m_later", null, null).body.contains("\"type_s\":\"slack\"");
    });
    await("the scheduled post", () -> slackPosts("#later").size() == 1);
    // With no subject, only the body is posted, without the bold line.
    assertEquals("later", slackPosts("#later").get(0).get("text"));

    assertEquals(200, call("PUT", "/messaging/scheduled/m_later",
        "{\"id\":\"m_later\",\"type\":\"slack\",\"to\":[\"#later\"],\"body\":\"sooner\"}").status);
    // Sending now is retried as part of the wait until the updated body "sooner" has been posted.
    await("the updated message sent now", () -> call("PUT", "/messaging/send/slack/m_later", null).status == 200
        && slackPosts("#later").stream().anyMatch(p -> "sooner".equals(p.get("text"))));
    assertTrue(call("DELETE", "/messaging/scheduled/slack/m_later", null).body.contains("\"removed\":[\"m_later\"]"));
    // Once removed, the message can no longer be sent, and the reply names it.
    assertTrue(call("PUT", "/messaging/send/slack/m_later", null).body.contains("Unable to load message m_later"));
    // The message's schedule is deleted separately, by its own schedule id.
    assertEquals(204, call("DELETE", "/scheduler/schedules/m_later_schedule", null).status);
  }

  @Test
  public void queryStagesSendThroughTheMessagingService() throws Exception {
    addServices();
    // Each message stage sends with <q> replaced by the search's q, here "stagequery"; solr-query
    // runs after them.
    assertEquals(200, call("POST", "/query-pipelines", "{\"id\":\"scheduling_messages\",\"stages\":["
        + "{\"type\":\"log-message\",\"body\":\"searched <q>\",\"logLevel\":\"error\"},"
        + "{\"type\":\"smtp-message\",\"to\":[\"search@example.com\"],\"from\":\"apollo@example.com\",\"subject\":\"search <q>\",\"body\":\"searched <q>\"},"
        + "{\"type\":\"slack-message\",\"to\":[\"#search\"],\"body\":\"searched <q>\"},"
        + "{\"type\":\"solr-query\"}]}").status);
    Reply searched = call("GET", "/query-pipelines/scheduling_messages/collections/scheduling/select?q=stagequery&wt=json", null);
    // The search itself must still succeed after the three sends.
    assertEquals(searched.body, 200, searched.status);

    assertTrue(LOGGED.toString(), LOGGED.stream().anyMatch(line -> line.startsWith("ERROR ") && line.contains("searched stagequery")));
    // Both the mail's subject and its body were filled from <q>.
    assertEquals("searched stagequery", mailed("search stagequery").getContent().toString().trim());
    assertEquals("searched stagequery", slackPosts("#search").get(0).get("text"));
    assertEquals(204, call("DELETE", "/query-pipelines/scheduling_messages", null).status);
  }
}
