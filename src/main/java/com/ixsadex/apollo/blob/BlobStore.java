package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSource;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZkConfManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The blobs (job jars, models, lists), each one document of the blob collection in Solr (see
 * {@link BlobConfiguration}): its manifest fields and its bytes in a stored binary field. A blob's
 * version is the document's Solr {@code _version_}, so a write or delete given a version above 0
 * succeeds only while the blob still has that version (Solr's optimistic concurrency); 0 or less
 * asks for no particular version. Each write is committed before it returns, so it is listed at
 * once. In a SolrCloud search cluster the collection is created on first use, with the configset
 * {@link #CONFIG_SET_RESOURCE}; in a standalone Solr its core must exist.
 */
@Singleton
public class BlobStore {
  private static final Logger LOG = LoggerFactory.getLogger(BlobStore.class);

  public static final String CONFIG_SET_RESOURCE = "solr/configsets/blobs/conf";

  static final String ID = "id";
  static final String CONTENT_TYPE = "contentType";
  static final String SIZE = "size";
  static final String MD5 = "md5";
  static final String MODIFIED_TIME = "modifiedTime";
  static final String BYTES = "blob";
  static final String VERSION = "_version_";
  /**
   * The bytes are left out, so listing and getBlob fetch only the manifest; readBytes fetches them
   * when the blob is opened.
   */
  private static final String MANIFEST_FIELDS =
      ID + "," + CONTENT_TYPE + "," + SIZE + "," + MD5 + "," + MODIFIED_TIME + "," + VERSION;
  private static final int PAGE = 500;

  private final SearchClusterComponent searchClusterComponent;
  private final BlobConfiguration config;
  private SolrClient solr;

  @Inject
  public BlobStore(SearchClusterComponent searchClusterComponent, BlobConfiguration config) {
    this.searchClusterComponent = searchClusterComponent;
    this.config = config;
  }

  /**
   * The manifests of all blobs, by id.
   */
  public List<Blob> listBlobs() throws IOException {
    SolrClient solr = solr();
    List<Blob> blobs = new ArrayList<>();
    SolrQuery query = new SolrQuery("*:*");
    query.setFields(MANIFEST_FIELDS);
    // Sorting by id keeps the order the same from page to page.
    query.setSort(ID, SolrQuery.ORDER.asc);
    query.setRows(PAGE);
    for (int start = 0; ; start += PAGE) {
      query.setStart(start);
      SolrDocumentList docs;
      try {
        QueryResponse response = solr.query(query);
        docs = response.getResults();
      } catch (SolrServerException | SolrException e) {
        throw ioException("Could not list the blobs", e);
      }
      for (SolrDocument doc : docs) {
        blobs.add(withContent(toBlob(doc)));
      }
      // Ends on an empty page or once start plus the page reaches numFound: 1200 blobs take pages
      // at 0, 500 and 1000, the last one of 200.
      if (docs.isEmpty() || start + docs.size() >= docs.getNumFound()) {
        return blobs;
      }
    }
  }

  /**
   * The blob's manifest, absent if there is no blob of that id; its bytes are read when it is
   * opened.
   */
  public Optional<Blob> getBlob(String id) throws IOException {
    // No request to Solr for a null or empty id.
    if (id == null || id.isEmpty()) {
      return Optional.absent();
    }
    SolrDocument doc = realTimeGet(id, MANIFEST_FIELDS);
    return doc == null ? Optional.<Blob>absent() : Optional.of(withContent(toBlob(doc)));
  }

  /**
   * Creates or replaces the blob with the stream's bytes, and answers its new manifest.
   *
   * @param version the version the blob must have now (above 0), else any
   * @throws BlobTooLargeException when the stream holds more than the configured maximum size
   * @throws RESTError 400 for a missing id or no bytes, 409 when the blob does not have the version
   */
  public Optional<Blob> putBlob(String id, long version, String contentType, InputStream in)
      throws IOException, BlobTooLargeException, RESTError {
    // A blank id is refused, but the id is stored as given, untrimmed.
    if (id == null || id.trim().isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.General, "A blob needs an id");
    }
    // The limit in force now; a change of maxSize applies from the next put.
    byte[] bytes = read(in, config.maxSize.get());
    if (bytes.length == 0) {
      throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.NoContent, "Content is required");
    }
    // The manifest's version is 0 here; the answer is read back below so it carries the _version_
    // Solr gave the write.
    Blob blob = new Blob(id, contentType == null ? MediaType.APPLICATION_OCTET_STREAM : contentType,
        bytes.length, Hashing.md5().hashBytes(bytes).toString(), new Date(), 0);

    SolrInputDocument doc = new SolrInputDocument();
    doc.addField(ID, blob.getId());
    doc.addField(CONTENT_TYPE, blob.getContentType());
    doc.addField(SIZE, blob.getSize());
    doc.addField(MD5, blob.getMd5());
    doc.addField(MODIFIED_TIME, blob.getModifiedTime());
    doc.addField(BYTES, bytes);
    // With _version_ set, Solr refuses the add with 409 unless the stored blob has that version;
    // without it the add overwrites whatever is there.
    if (version > 0) {
      doc.addField(VERSION, version);
    }
    UpdateRequest update = new UpdateRequest();
    update.add(doc);
    update(update, id, version);
    LOG.info("Stored blob {} ({} bytes, {})", id, bytes.length, blob.getContentType());
    return getBlob(id);
  }

  /**
   * Deletes the blob.
   *
   * @param version the version the blob must have now (above 0), else any
   * @throws RESTError 404 when there is no such blob, 409 when it does not have the version
   */
  public void deleteBlob(String id, long version) throws IOException, RESTError {
    // Checked first because a delete by id alone of an id that does not exist is no error in Solr,
    // so a missing blob would not give 404 otherwise.
    if (!getBlob(id).isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, BlobErrors.NotExist, "Blob '" + id + "' does not exist");
    }
    UpdateRequest update = new UpdateRequest();
    if (version > 0) {
      update.deleteById(id, version);
    } else {
      update.deleteById(id);
    }
    update(update, id, version);
    LOG.info("Deleted blob {}", id);
  }

  @PreDestroy
  public synchronized void close() {
    if (solr != null) {
      // Cleared so that a later use makes a new client.
      solr.shutdown();
      solr = null;
    }
  }

  /**
   * Sends the update with a (soft) commit, so that searches see it when this returns.
   */
  private void update(UpdateRequest update, String id, long version) throws IOException, RESTError {
    // waitFlush, waitSearcher and softCommit: the call returns only when a searcher that sees the
    // write is open.
    update.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true, true);
    try {
      update.process(solr());
    } catch (SolrServerException | SolrException e) {
      if (isVersionConflict(e)) {
        throw new RESTError(Response.Status.CONFLICT, BlobErrors.WrongVersion,
            "Blob '" + id + "' does not have version " + version);
      }
      throw ioException("Could not write blob '" + id + "'", e);
    }
  }

  /**
   * Solr answers 409 to a write whose expected version does not match.
   */
  private static boolean isVersionConflict(Throwable e) {
    // Follows the causes; CloudSolrClient wraps the failures of each route in a RouteException,
    // whose throwables are checked the same way.
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof CloudSolrClient.RouteException) {
        for (Map.Entry<String, Throwable> routed : ((CloudSolrClient.RouteException) t).getThrowables()) {
          if (isVersionConflict(routed.getValue())) {
            return true;
          }
        }
      }
      if (t instanceof SolrException && ((SolrException) t).code() == SolrException.ErrorCode.CONFLICT.code) {
        return true;
      }
    }
    return false;
  }

  private Blob withContent(final Blob blob) {
    return blob.withContent(new ByteSource() {
      @Override
      public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(readBytes(blob.getId()));
      }
    });
  }

  private byte[] readBytes(String id) throws IOException {
    SolrDocument doc = realTimeGet(id, BYTES);
    if (doc == null) {
      throw new FileNotFoundException("Blob '" + id + "' does not exist");
    }
    Object value = doc.getFirstValue(BYTES);
    // A blob without stored bytes reads as empty.
    if (value == null) {
      return new byte[0];
    } else if (value instanceof byte[]) {
      return (byte[]) value;
    } else if (value instanceof ByteBuffer) {
      // A duplicate, so reading does not move the position of the document's buffer.
      ByteBuffer buffer = ((ByteBuffer) value).duplicate();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      return bytes;
    } else {
      // the XML and JSON answers carry binary fields as base64
      return BaseEncoding.base64().decode(value.toString());
    }
  }

  /**
   * The document as Solr has it now (committed or not), with the fields asked for; null if none.
   */
  private SolrDocument realTimeGet(String id, String fields) throws IOException {
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("id", id);
    params.set("fl", fields);
    QueryRequest request = new QueryRequest(params);
    request.setPath("/get");
    try {
      return (SolrDocument) solr().request(request).get("doc");
    } catch (SolrServerException | SolrException e) {
      throw ioException("Could not read blob '" + id + "'", e);
    }
  }

  private static Blob toBlob(SolrDocument doc) {
    return new Blob((String) doc.getFirstValue(ID), (String) doc.getFirstValue(CONTENT_TYPE),
        number(doc.getFirstValue(SIZE)), (String) doc.getFirstValue(MD5),
        (Date) doc.getFirstValue(MODIFIED_TIME), number(doc.getFirstValue(VERSION)));
  }

  private static long number(Object value) {
    // A missing or non-numeric field gives 0, which as a version asks for none.
    return value instanceof Number ? ((Number) value).longValue() : 0L;
  }

  /**
   * All of the stream, or BlobTooLargeException as soon as it is longer than maxSize.
   */
  static byte[] read(InputStream in, long maxSize) throws IOException, BlobTooLargeException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    // Checked before writing, so no more than maxSize bytes are kept: exactly maxSize bytes pass,
    // one more throws.
    for (int n; (n = in.read(buffer)) != -1; ) {
      total += n;
      if (total > maxSize) {
        throw new BlobTooLargeException(maxSize);
      }
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * The Solr client of the blob collection, made (and the collection created, in SolrCloud) on
   * first use; a failure is tried again on the next use.
   */
  private synchronized SolrClient solr() throws IOException {
    // Synchronized, so one thread at a time makes the client and creates the collection.
    if (solr != null) {
      return solr;
    }
    String clusterId = config.getSearchClusterId();
    SearchCluster cluster = searchClusterComponent.getSearchClusterStore().getItem(clusterId).orNull();
    if (cluster == null) {
      throw new IOException("The search cluster '" + clusterId + "' of the blobs does not exist");
    }
    String collection = config.getCollection();
    if (cluster.isCloud()) {
      ensureCollection((SolrCloudClient) searchClusterComponent.getSolrClient(cluster), collection);
      // A client of its own, so the default collection and the binary writer apply to blob
      // requests only.
      CloudSolrClient cloud = new CloudSolrClient(cluster.getConnectString());
      cloud.setDefaultCollection(collection);
      // The binary writer sends the byte[] field as binary rather than as text.
      cloud.setRequestWriter(new BinaryRequestWriter());
      solr = cloud;
    } else {
      // A standalone core is addressed by its URL: connect string plus "/" plus collection.
      HttpSolrClient http = new HttpSolrClient(cluster.getConnectString() + "/" + collection);
      http.setRequestWriter(new BinaryRequestWriter());
      solr = http;
    }
    return solr;
  }

  private void ensureCollection(SolrCloudClient cloud, String collection) throws IOException {
    try {
      if (cloud.collectionExists(collection)) {
        return;
      }
      ZkConfManager zkConfManager = cloud.getZkConfManager();
      // The configset is named after the collection; an existing one of that name is used as it
      // is, not replaced.
      if (!zkConfManager.configSetExists(collection)) {
        zkConfManager.uploadConfigSetFromClasspath(collection, CONFIG_SET_RESOURCE);
      }
      try {
        // One shard, the configured replication factor, and the configset of the collection's
        // name.
        cloud.createCollection(collection, 1, config.getReplicationFactor(), collection);
        LOG.info("Created the blob collection {}", collection);
      } catch (SolrAPIException e) {
        // another node may have created it meanwhile
        if (!cloud.collectionExists(collection)) {
          throw e;
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the catch cleared.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while creating the blob collection '" + collection + "'", e);
    } catch (SolrAPIException | KeeperException | RuntimeException e) {
      throw ioException("Could not create the blob collection '" + collection + "'", e);
    }
  }

  /**
   * The failure, logged here with its cause, as an IOException that carries only its text: the
   * blob API answers the IOException as JSON, and Solr's exceptions do not serialize.
   */
  private static IOException ioException(String message, Exception cause) {
    LOG.warn(message, cause);
    return new IOException(message + ": " + cause.getMessage());
  }

  /**
   * A blob longer than the configured maximum size.
   */
  public static class BlobTooLargeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlobTooLargeException(long maxSize) {
      super("Blob is too large, max size is " + maxSize);
    }
  }
}
