package com.ixsadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for Slack's Web API (https://slack.com/api), which can't be reached here.
 * It answers chat.postMessage on 127.0.0.1 as Slack does ({"ok":true,"channel":..,"ts":..}, or
 * {"ok":false,"error":"not_authed"} without a bearer token) and keeps every post it took, with the
 * token it came with, for the test to read. Point the "slack" message service's apiUrl at
 * {@link #apiUrl()}. Started by hand ({@link #main}) it prints its apiUrl and each post it takes.
 */
public class SlackStub implements Closeable {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;
  private final List<Map<String, Object>> posts = new ArrayList<>();

  public SlackStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/chat.postMessage", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new HashMap<>();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any bearer token is accepted here. Slack answers an unknown token with invalid_auth.
        if (auth == null || !auth.startsWith("Bearer ")) {
          answer.put("ok", false);
          answer.put("error", "not_authed");
        } else {
          Map<String, Object> post;
          try (InputStream in = exchange.getRequestBody()) {
            post = MAPPER.readValue(in, Map.class);
          }
          post.put("token", auth.substring("Bearer ".length()));
          System.out.println(MAPPER.writeValueAsString(post));
          int n;
          synchronized (posts) {
            posts.add(post);
            n = posts.size();
          }
          answer.put("ok", true);
          answer.put("channel", post.get("channel"));
          // ts here is the post's position in the list, counting from 1. Slack gives a time in
          // epoch seconds.
          answer.put("ts", n + ".000100");
        }
        byte[] body = MAPPER.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  /**
   * The base URL of the API, e.g. "http://127.0.0.1:40123/api".
   */
  public String apiUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
  }

  /**
   * The posts taken so far (channel, text, username, token), oldest first.
   */
  public List<Map<String, Object>> posts() {
    synchronized (posts) {
      return new ArrayList<>(posts);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /**
   * Serves on 127.0.0.1 at the port given (0: a free one) until stopped.
   */
  public static void main(String[] args) throws IOException {
    System.out.println(new SlackStub(Integer.parseInt(args[0])).apiUrl());
  }
}
