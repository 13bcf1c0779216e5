/*
 * Sends a message to Slack by posting it once per channel in its "to" list, one HTTP request each,
 * in list order. It gathers Slack's post timestamps into the response under the message id. send
 * builds the text and the payload for each channel, and postMessage does the HTTP exchange and
 * decodes the JSON answer. The first channel Slack rejects stops the loop with a MessageException,
 * so earlier channels stay posted and no response is returned.
 */
package com.ixsadex.apollo.messaging.slack;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Posts each message to every channel in its "to" with chat.postMessage of Slack's Web API, as
 * the configured token; the "from" is the name to post as. The receipt maps each channel to the
 * timestamp (ts) Slack gave the post.
 */
public class SlackMessageService implements MessageService {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final SlackConfiguration config;

  public SlackMessageService(SlackConfiguration config) {
    this.config = config;
  }

  @Override
  public String getServiceName() {
    return "Slack";
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("slack");
  }

  @Override
  public MessageResponse send(Message message) throws MessageException {
    // A non-empty subject becomes a bold first line: subject "Alert" and body "disk full" give
    // "*Alert*\ndisk full". A null body counts as empty.
    String text = message.getBody() != null ? message.getBody() : "";
    if (message.getSubject() != null && !message.getSubject().isEmpty()) {
      text = "*" + message.getSubject() + "*\n" + text;
    }
    // Keeps the channels in "to" order; a channel listed twice is posted twice and keeps only the
    // later ts.
    Map<String, Object> posts = new LinkedHashMap<>();
    for (String channel : message.getTo()) {
      Map<String, Object> post = new HashMap<>();
      post.put("channel", channel);
      post.put("text", text);
      if (message.getFrom() != null && !message.getFrom().isEmpty()) {
        post.put("username", message.getFrom());
      }
      Map<?, ?> answer = postMessage(post);
      // Slack signals refusal in the JSON body's "ok" field rather than in the status. A missing
      // or non-boolean "ok" also counts as refusal.
      if (!Boolean.TRUE.equals(answer.get("ok"))) {
        throw new MessageException("Slack did not take message " + message.getId() + " for " + channel + ": " + answer.get("error"));
      }
      posts.put(channel, answer.get("ts"));
    }
    MessageResponse response = new MessageResponse();
    response.put(message.getId(), posts);
    return response;
  }

  private Map<?, ?> postMessage(Map<String, Object> post) throws MessageException {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(config.getApiUrl() + "/chat.postMessage").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", "Bearer " + config.getToken());
      try (OutputStream out = connection.getOutputStream()) {
        MAPPER.writeValue(out, post);
      }
      // Any status but 200 fails before the body is read, so JSON is parsed only from successful
      // answers.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new MessageException("Slack answered HTTP " + connection.getResponseCode() + " to a post to " + post.get("channel"));
      }
      try (InputStream in = connection.getInputStream()) {
        return MAPPER.readValue(in, Map.class);
      }
    } catch (IOException e) {
      throw new MessageException("Unable to post to Slack at " + config.getApiUrl(), e);
    }
  }

  @Override
  public void shutdown() {
  }
}
