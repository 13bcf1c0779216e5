package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SolrJ client of one collection that buffers the documents given to {@link #add(SolrInputDocument,
 * int)} and sends them in batches: when {@link #BUFFER_SIZE} documents are waiting, and every
 * {@link #FLUSH_INTERVAL_MS} ms. Other requests flush the buffer and go straight to the collection.
 */
public class BufferingSolrServer extends SolrClient {
  private static final Logger LOG = LoggerFactory.getLogger(BufferingSolrServer.class);

  public static final int BUFFER_SIZE = 100;
  public static final long FLUSH_INTERVAL_MS = 1000;

  private final SolrClient solr;
  /**
   * A daemon thread does not keep the JVM running; shutdown sends what is still buffered.
   */
  private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("solr-buffer-%d").build());
  private List<SolrInputDocument> buffer = new ArrayList<>();
  /**
   * -1 means that no buffered document asked for a commitWithin.
   */
  private int commitWithin = -1;

  public BufferingSolrServer(SolrClient solr) {
    this.solr = solr;
    // Fixed delay: a slow send pushes back the next flush rather than stacking runs.
    flusher.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        // Exceptions are caught because one that escaped would cancel every later run.
        try {
          flush();
        } catch (Exception e) {
          LOG.warn("Could not send buffered documents to Solr", e);
        }
      }
    }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Buffers the document; the batch is sent with the smallest commitWithin of its documents.
   */
  @Override
  public UpdateResponse add(SolrInputDocument doc, int commitWithin) throws SolrServerException, IOException {
    boolean full;
    synchronized (this) {
      buffer.add(doc);
      // Keeps the smallest positive value, e.g. 5000 then 2000 gives 2000; 0 or a negative value
      // never sets it.
      if (commitWithin > 0 && (this.commitWithin < 0 || commitWithin < this.commitWithin)) {
        this.commitWithin = commitWithin;
      }
      full = buffer.size() >= BUFFER_SIZE;
    }
    if (full) {
      // The flush runs outside the lock so that other threads can keep adding while the batch is
      // sent.
      flush();
    }
    // Returned before the documents reach Solr; send errors come out of a later flush.
    return new UpdateResponse();
  }

  /**
   * Sends the buffered documents.
   */
  public void flush() throws SolrServerException, IOException {
    final List<SolrInputDocument> docs;
    final int within;
    synchronized (this) {
      if (buffer.isEmpty()) {
        return;
      }
      // The list is handed over and replaced, so no lock is held during the send.
      docs = buffer;
      within = commitWithin;
      buffer = new ArrayList<>();
      commitWithin = -1;
    }
    UpdateRequest request = new UpdateRequest();
    request.add(docs);
    request.setCommitWithin(within);
    try {
      request.process(solr);
    } catch (SolrServerException | IOException e) {
      // Solr was not reached: the batch goes back in front of the buffer for the next flush
      synchronized (this) {
        docs.addAll(buffer);
        buffer = docs;
        if (within > 0 && (commitWithin < 0 || within < commitWithin)) {
          commitWithin = within;
        }
      }
      throw e;
    }
  }

  @Override
  public NamedList<Object> request(SolrRequest request) throws SolrServerException, IOException {
    // Flushes first so that a query or commit sees the documents that were buffered.
    flush();
    return solr.request(request);
  }

  /**
   * Sends what is buffered and stops; the collection's client itself is left open.
   */
  @Override
  public void shutdown() {
    flusher.shutdown();
    try {
      flush();
    } catch (Exception e) {
      LOG.warn("Could not send buffered documents to Solr", e);
    }
  }
}
