/*
 * Runs one Solr request and returns the raw response body as a map instead of parsed results. A
 * buffering parser is installed on the request before it is sent and captures the body as text.
 * The outcome becomes a map holding the XML body, or a 204 status when no body came back, or a 500
 * status with the thrown error.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.common.util.NamedList;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCall implements Call {

  private static final Logger LOG = LoggerFactory.getLogger(SolrCall.class);

  /**
   * Both parse methods return null and keep only the text in body, so the caller reads body rather
   * than the parse result.
   */
  private static class BufferingXMLResponseParser extends ResponseParser {

    String body = null;

    public BufferingXMLResponseParser() {
    }

    @Override
    public String getWriterType() {
      return "application/xml; charset=UTF-8";
    }

    @Override
    public NamedList<Object> processResponse(InputStream body, String encoding) {
      try {
        this.body = IOUtils.toString(body, encoding);
      } catch (IOException e) {
        // A failed read leaves body null, which execute then reports as no content or as an error.
        this.body = null;
        LOG.warn("Error processing Solr response", e);
      }
      return null;
    }

    @Override
    public NamedList<Object> processResponse(Reader reader) {
      try {
        this.body = IOUtils.toString(reader);
      } catch (IOException e) {
        this.body = null;
        LOG.warn("Error processing Solr response", e);
      }
      return null;
    }
  }

  SolrClient server;
  SolrRequest req;
  ObjectMapper mapper;

  public SolrCall(SolrClient server, SolrRequest req, ObjectMapper mapper) {
    this.server = server;
    this.req = req;
    this.mapper = mapper;
  }

  public Map<String,Object> execute() throws Exception {

    Throwable error = null;
    BufferingXMLResponseParser buf = new BufferingXMLResponseParser();
    req.setResponseParser(buf);
    try {
      server.request(req);
    } catch (Exception exc) {
      error = exc;
    } catch (Error errorObj) {
      error = errorObj;
    }

    Map<String,Object> map = new HashMap<>();

    // A captured body wins even when the request also threw, and in that case the error is not
    // reported.
    if (buf.body != null) {
      map.put("mimeType", "application/xml");
      map.put("entity", buf.body);
    } else {
      if (error == null) {
        map.put("status", 204);
      } else {
        map.put("status", 500);
        map.put("error", error);
      }
    }

    return map;
  }

  public void close() {

  }
}
