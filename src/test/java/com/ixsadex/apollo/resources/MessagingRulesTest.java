/*
 * Tests MessagingResource.send in the same process, without a running program. The resource helper
 * builds a MessagingService from a chosen rate limit and store-all flag and puts one recording
 * service into its map under the log type. It hands that service, the same settings and a
 * recording MessageStore to the resource. The tests read what send did from the ids it adds to
 * sent and stored. JUnit makes a new instance for each test method, so both lists start empty in
 * each test.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.ixsadex.apollo.messaging.MessagingService;
import com.ixsadex.apollo.messaging.store.MessageStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The rules of sending messages (MessagingResource.send): the rate limit, storing every message
 * when so set, and messages of a type no service takes; a log service and a store that record.
 */
public class MessagingRulesTest {

  private final ObjectMapper mapper = ObjectMapperFactory.create();
  /**
   * Ids in the order send reached the service and the store; tests compare them whole against
   * expected lists.
   */
  private final List<String> sent = new CopyOnWriteArrayList<>();
  private final List<String> stored = new CopyOnWriteArrayList<>();

  /**
   * The MessagingService gets an empty builder set and null collaborators, so the recording
   * service put in below is the only service it has. Suppliers.ofInstance fixes each setting to
   * the given value.
   */
  private MessagingResource resource(int rateLimit, boolean storeAll) throws Exception {
    MessageConfiguration settings = new MessageConfiguration();
    settings.rateLimit = Suppliers.ofInstance(rateLimit);
    settings.storeAllMessages = Suppliers.ofInstance(storeAll);
    MessagingService messaging = new MessagingService(null, null, null, null,
        Collections.<MessageServiceBuilder>emptySet(), settings, new MetricRegistry(), mapper);
    // Registered under the key log and reporting log as its only supported type, so a message of
    // any other type finds no service.
    messaging.getServicesMap().put("log", new MessageService() {
      @Override
      public String getServiceName() {
        return "recording";
      }

      @Override
      public Set<String> getSupportedTypes() {
        return Collections.singleton("log");
      }

      @Override
      public MessageResponse send(Message message) {
        // Records the id and answers a receipt that maps the id to "logged".
        sent.add(message.getId());
        MessageResponse response = new MessageResponse();
        response.put(message.getId(), "logged");
        return response;
      }

      @Override
      public void shutdown() {
      }
    });
    MessageStore store = new MessageStore() {
      @Override
      public void save(Message message) {
        // Only save is observed; load answers null and delete does nothing.
        stored.add(message.getId());
      }

      @Override
      public Message load(String id, String type) {
        return null;
      }

      @Override
      public void delete(String id, String type) {
      }
    };
    // The same settings object reaches both the service and the resource, so the rate limit and
    // store flag set above apply to send.
    return new MessagingResource(messaging, settings, store, null, mapper);
  }

  private static Message message(String id, String type, Schedule schedule) {
    // Every message goes to the single recipient ops. A non-null Schedule makes it a message to
    // schedule, which the second test uses.
    return new Message(id, type, Collections.singletonList("ops"), null, "subject", "body", schedule, null);
  }

  @Test
  public void eachMessagePausesByTheRateLimitAndIsStoredWhenSet() throws Exception {
    long start = System.nanoTime();
    MessageResponse response = resource(200, true).send(Arrays.asList(message("a", "log", null), message("b", "log", null)));
    // With a rate limit of 200 and two messages, send must take at least 2 × 200 = 400 ms. Elapsed
    // nanoseconds are divided by 1,000,000 to get milliseconds.
    assertTrue((System.nanoTime() - start) / 1000000 >= 400);
    assertTrue(mapper.writeValueAsString(response), mapper.writeValueAsString(response).contains("\"rateLimited\":true"));
    assertEquals(Arrays.asList("a", "b"), sent);
    assertEquals(Arrays.asList("a", "b"), stored);

    sent.clear();
    stored.clear();
    // Rate limit 0 reports rateLimited false, and with storing off nothing reaches the store.
    response = resource(0, false).send(Collections.singletonList(message("c", "log", null)));
    assertTrue(mapper.writeValueAsString(response).contains("\"rateLimited\":false"));
    assertEquals(Collections.singletonList("c"), sent);
    assertTrue(stored.isEmpty());
  }

  @Test
  public void aMessageOfAnUnknownTypeIsReportedAndTheOthersAreSent() throws Exception {
    MessagingResource resource = resource(0, false);
    MessageResponse response = resource.send(Arrays.asList(message("a", "fax", null), message("b", "log", null)));
    // The fax message finds no service: the response carries error code 1 and a message naming the
    // type and, after a space, the id a.
    assertEquals(1, response.getErrorCode());
    assertTrue(response.getErrorMessage(), response.getErrorMessage().contains("fax") && response.getErrorMessage().contains(" a"));
    assertEquals(Collections.singletonList("b"), sent);
    // Only b reached the recording service, so only b has a receipt.
    assertEquals(Collections.singleton("b"), response.getReceipts().keySet());

    // one to schedule is refused before anything is scheduled or stored
    try {
      // For a message to schedule, an unknown type makes send throw MessageException naming the
      // type, instead of reporting it in the response.
      resource.send(Collections.singletonList(message("c", "fax", new Schedule())));
      fail("a message of an unknown type was scheduled");
    } catch (MessageException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("fax"));
    }
    assertTrue(stored.isEmpty());
  }
}
