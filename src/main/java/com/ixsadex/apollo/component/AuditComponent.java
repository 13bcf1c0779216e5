/*
 * Turns each API call into one audit record and writes it as a single line on the shared audit
 * logger. The HttpContext form unpacks a Jersey 1 request and response into plain values and
 * passes them to the second log method. That method builds an ordered map, adds the bodies only
 * where the Audit annotation asks for them, and serializes the map with Jackson. Neither log
 * method checks enabled or internalEnabled, so those flags control nothing unless the caller tests
 * them first.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.audit.Audit;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.api.core.HttpResponseContext;
import com.sun.jersey.api.model.AbstractResourceMethod;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit log of API calls: one JSON line per call on the logger named "audit". Off unless
 * com.ixsadex.apollo.audit.enabled is true; calls marked internal (header fusion-audit-origin:
 * internal) are only logged if com.ixsadex.apollo.audit.internal.enabled is true too.
 */
@Singleton
public class AuditComponent {
  private static final Logger AUDIT = LoggerFactory.getLogger("audit");

  public static final String ENABLED = "com.ixsadex.apollo.audit.enabled";
  public static final String INTERNAL_ENABLED = "com.ixsadex.apollo.audit.internal.enabled";

  private final ConfigurationComponent config;
  private final ObjectMapper mapper;

  @Inject
  public AuditComponent(ConfigurationComponent config, ObjectMapper mapper) {
    this.config = config;
    this.mapper = mapper;
  }

  public boolean enabled() {
    // Read from configuration on every call, not cached; an unset property counts as false.
    return config.getConfiguration().getBoolean(ENABLED, false);
  }

  public boolean internalEnabled() {
    return config.getConfiguration().getBoolean(INTERNAL_ENABLED, false);
  }

  /**
   * Logs a call that was dispatched; requestEntity is null when the request body was not kept.
   */
  public void log(HttpContext context, byte[] requestEntity, long reqTimestamp, AbstractResourceMethod method,
                  Audit annotation) {
    final HttpRequestContext request = context.getRequest();
    final HttpResponseContext response = context.getResponse();
    log(request.getMethod(), String.valueOf(request.getRequestUri()), method.getMethod(),
        request.getHeaderValue("fusion-audit-origin"), response.getStatus(), requestEntity, response.getEntity(),
        reqTimestamp, annotation);
  }

  /**
   * Logs a call as the Jersey 2 server reports it (see audit/AuditFeature).
   */
  public void log(String httpMethod, String uri, Method method, String origin, int status, byte[] requestEntity,
                  Object responseEntity, long reqTimestamp, Audit annotation) {
    final Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("timestamp", reqTimestamp);
    // Elapsed time up to building this entry, e.g. a reqTimestamp of 1000 read at 1250 gives 250.
    entry.put("durationMs", System.currentTimeMillis() - reqTimestamp);
    entry.put("method", httpMethod);
    entry.put("uri", uri);
    entry.put("resource", method.getDeclaringClass().getName() + "." + method.getName());
    entry.put("origin", origin);
    entry.put("status", status);
    if (annotation.inputEntity() && requestEntity != null) {
      // Request bytes are decoded as UTF-8 text, even if the body used another charset.
      entry.put("request", new String(requestEntity, Charsets.UTF_8));
    }
    if (annotation.outputEntity() && responseEntity != null) {
      entry.put("response", responseEntity);
    }

    String line;
    try {
      line = mapper.writeValueAsString(entry);
    } catch (IOException | RuntimeException e) {
      // When Jackson can't serialize the response entity, its toString replaces it, and the line
      // falls back to the map's toString, which is not JSON.
      entry.put("response", String.valueOf(entry.get("response")));
      line = entry.toString();
    }
    // Written at INFO, so the audit logger must allow INFO for any line to appear.
    AUDIT.info(line);
  }
}
