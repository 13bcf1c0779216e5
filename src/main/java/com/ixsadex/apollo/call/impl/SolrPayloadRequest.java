/*
 * A Solr GET request with an empty path that carries content streams added by the caller and its
 * own modifiable parameters. process sends it through the given client and wraps the raw
 * named-list response together with the elapsed time.
 */
package com.ixsadex.apollo.call.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

public class SolrPayloadRequest extends SolrRequest {

  private static final long serialVersionUID = -5783999826139227687L;

  /**
   * Marked transient, so the streams are not kept if the request is serialized.
   */
  transient Collection<ContentStream> streams = new LinkedList<>();
  private ModifiableSolrParams params = new ModifiableSolrParams();

  public SolrPayloadRequest() {
    super(SolrRequest.METHOD.GET, "");
  }

  /**
   * Returns the live parameter object, so changes made to it alter this request.
   */
  public SolrParams getParams() {
    return params;
  }

  public void addContentStream(ContentStream stream) {
    streams.add(stream);
  }

  @Override
  public Collection<ContentStream> getContentStreams() throws IOException {
    return streams;
  }

  public SolrResponse process(SolrClient server) throws SolrServerException, IOException {
    // The elapsed time spans only the server.request call and is measured in milliseconds.
    long startTime = System.currentTimeMillis();
    SolrResponseBase res = new SolrResponseBase();
    res.setResponse(server.request(this));
    res.setElapsedTime(System.currentTimeMillis()-startTime);
    return res;
  }
}
