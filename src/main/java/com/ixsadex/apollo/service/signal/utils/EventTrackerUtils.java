/*
 * Builds one signal event from a web tracker request that asks for a tracking image, while
 * getImageResponse supplies the response body. convertWebEventToFusionSignal gathers client
 * address and forwarding headers into one parameter map, then adds user agent fields, decoded
 * custom context and link data, and every other request parameter under a "_s" suffix. The helper
 * methods write straight into that shared map, so a later write to the same key replaces an
 * earlier one. The event type comes from parameter "e" unless the decoded data carries a
 * "signalType" key.
 */
package com.ixsadex.apollo.service.signal.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to convert web tracker requests into signal events.
 */
public class EventTrackerUtils {
  private static Logger LOG = LoggerFactory.getLogger(EventTrackerUtils.class);
  private static final String USER_AGENT_PREFIX = "useragent_";
  private static final String BASE64_PIXEL_PNG =
          "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4"
                  + "2mNgYGAAAAAEAAHI6uv5AAAAAElFTkSuQmCC";

  public static Response getImageResponse() throws IOException
  {
    // The constant is decoded again on every call, and the bytes become the body of a 200
    // response.
    return Response.ok(Base64.decodeBase64(BASE64_PIXEL_PNG)).build();
  }


  public static List<Event> convertWebEventToFusionSignal(
          RequestParams params,
          MultivaluedMap<String, String> headers,
          HttpServletRequest req) throws Exception
  {
    // Each step below writes into this map, and the map becomes the event's parameters.
    Map<String, Object> signalParams = new HashMap<>();

    // Extract data from this request object
    signalParams.put("remote_ip", req.getRemoteAddr());
    signalParams.put("remote_host", req.getRemoteHost());
    signalParams.put("remote_user", req.getRemoteUser());
    signalParams.put("remote_port", req.getRemotePort());

    // Only the first value of each forwarded header is kept, so a header sent twice records just
    // its first occurrence.
    Enumeration<String> xForwardedFor = req.getHeaders("X-Forwarded-For");
    Enumeration<String> xForwardedHost = req.getHeaders("X-Forwarded-Host");
    Enumeration<String> xForwardedServer = req.getHeaders("X-Forwarded-Server");
    Enumeration<String> xForwardedPort = req.getHeaders("X-Forwarded-Port");

    if (xForwardedFor.hasMoreElements())
      signalParams.put("x-forwarded-for", xForwardedFor.nextElement());

    if (xForwardedHost.hasMoreElements())
      signalParams.put("x-forwarded-host", xForwardedHost.nextElement());

    if (xForwardedServer.hasMoreElements())
      signalParams.put("x-forwarded-server", xForwardedServer.nextElement());

    if (xForwardedPort.hasMoreElements())
      signalParams.put("x-forwarded-port", xForwardedPort.nextElement());

    String signalType = params.getFirst("e");

    //Parse User Agent String
    if (headers.containsKey(HttpHeaders.USER_AGENT)) {
      // The same map is returned, so this assignment keeps the reference that the later steps
      // write into.
      signalParams = parseUserAgentString(headers.getFirst(HttpHeaders.USER_AGENT), signalParams);
    }

    // Parse all request params
    // CX: custom context
    // UE_PX: link data

    for (String key: params.keySet()) {
      // Key set order decides which write wins when cx and ue_px produce the same key.
      switch (key) {
        case "cx":
          // The decoded bytes become a string in the platform default charset. A
          // ClassCastException from the JSON walk leaves this method without being caught.
          String decodedValue = new String(Base64.decodeBase64(params.getFirst(key)));
          LOG.debug("Decoded value of cx is " + decodedValue);
          extractCustomContextVariables(decodedValue, signalParams);
          break;
        case "ue_px":
          String link_data = new String(Base64.decodeBase64(params.getFirst(key)));
          extractLinkEventVariables(link_data, signalParams);
          LOG.debug("Decoded value of ue_px is " + link_data);
          break;
        // A continue inside a switch moves on to the next parameter, so ue_pr is dropped entirely.
        case "ue_pr":
          // Remove pr data from Pixel
          continue;
        default:
          // The whole list of values is stored, not just the first. For example, parameter "url"
          // is stored as "url_s".
          signalParams.put(key + "_s", params.get(key));
      }
    }
    Event signal;
    try {
      long dt;
      // A dtm value that is not a number throws NumberFormatException, which the catch below
      // wraps. A missing dtm falls back to the current time.
      if (params.containsKey("dtm"))
        dt = Long.parseLong(params.getFirst("dtm"));
      else
        dt = System.currentTimeMillis();
      //check and override the signal type
      if (signalParams.containsKey("signalType")) {
        signalType = String.valueOf(signalParams.get("signalType"));
        signalParams.remove("signalType");
      }

      // With no "eid" parameter, the id argument is null.
      signal = new Event(params.getFirst("eid"), dt, signalType, signalParams);
    } catch (Exception | RESTError e) {
      LOG.warn("Failed to parse date string '" + params.getFirst("dtm") + "' in to Long type");
      throw new Exception(e);
    }

    // The list is immutable and holds exactly one event.
    return Collections.singletonList(signal);
  }

  public static Map<String, Object> parseUserAgentString(String userAgent, Map<String, Object> signalParams) {
    // The offline parser of the bundled resource module; all keys written here get the "useragent_" prefix.
    UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
    ReadableUserAgent agent = parser.parse(userAgent);
    // These chained getters assume that the parser returns an operating system, a device category
    // and a version for every input.
    signalParams.put(USER_AGENT_PREFIX + "category", agent.getDeviceCategory().getCategory().getName());
    signalParams.put(USER_AGENT_PREFIX + "family", agent.getFamily());
    signalParams.put(USER_AGENT_PREFIX + "name", agent.getName());
    signalParams.put(USER_AGENT_PREFIX + "icon", agent.getIcon());
    signalParams.put(USER_AGENT_PREFIX + "os_name", agent.getOperatingSystem().getName());
    signalParams.put(USER_AGENT_PREFIX + "os_family", agent.getOperatingSystem().getFamilyName());
    signalParams.put(USER_AGENT_PREFIX + "os_producer", agent.getOperatingSystem().getProducer());
    signalParams.put(USER_AGENT_PREFIX + "v", agent.getVersionNumber().toVersionString());
    signalParams.put(USER_AGENT_PREFIX + "producer", agent.getProducer());
    signalParams.put(USER_AGENT_PREFIX + "producer_url", agent.getProducerUrl());
    signalParams.put(USER_AGENT_PREFIX + "type_name", agent.getTypeName());
    return signalParams;
  }

  public static void extractCustomContextVariables(String ctx, Map<String, Object> signalParams) throws IOException {
    Map<String, Object> customContextData = null;
    try {
      // Expects {"data":[{"data":{...}}, ...]}. JSON parse errors propagate as IOException.
      customContextData = (Map<String, Object>) ObjectMapperFactory.create().readValue(ctx, Map.class);
      List<Map<String, Object>> data = (List<Map<String, Object>>) customContextData.get("data");
      for (Map<String, Object> d: data) {
        Map<String, Object> data1 = (Map<String, Object>) d.get("data");
        Object o = null;
        for (String s: data1.keySet()) {
          o = data1.get(s);
          if (o != null) {
            // Only List and String values are copied. For {"page":"home","n":3}, "page" is stored
            // and "n" is logged and skipped. Null values are skipped silently.
            if (o instanceof List) {
              signalParams.put(s, o);
            } else if (o instanceof String) {
              signalParams.put(s, o);
            } else {
              LOG.warn("Unrecognized type in context. Found '" + o + "' for key '" + s + "'");
            }
          }
        }
      }
    } catch (ClassCastException e) {
      LOG.warn("Not able to cast the classes for context data" + ctx);
      // Logged with the raw context and then rethrown, so the whole request conversion fails.
      throw e;
    }
  }

  public static void extractLinkEventVariables(String ls, Map<String, Object> signalParams) throws IOException {
    Map<String, Object> linkData = null;
    try {
      linkData = (Map<String, Object>) ObjectMapperFactory.create().readValue(ls, Map.class);
      // Expects {"data":{"data":{...}}}, with one nested object rather than a list.
      Map<String, Object> data = (Map<String, Object>) (((Map<String, Object>) linkData.get("data")).get("data"));
      for (String d : data.keySet()) {
        if (data.get(d) != null) {
          // Every non-null value is stored as its string form. For
          // {"targetUrl":"/a","count":5,"elementId":""}, the stored values are targetUrl="/a" and
          // count="5", and elementId is dropped.
          String v = String.valueOf(data.get(d));
          if (!v.isEmpty()) // condition to avoid empty strings in key-values
            signalParams.put(d, String.valueOf(data.get(d)));
        }
      }
    } catch (ClassCastException e) {
      LOG.warn("Not able to cast the classes for link data " + ls);
      throw e;
    }
  }
}
