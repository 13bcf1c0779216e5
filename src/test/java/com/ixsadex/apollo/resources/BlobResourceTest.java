/*
 * Checks the blob store over HTTP against a program started once for the class: raw and multipart
 * uploads, reads, conditional replaces and deletes, with their statuses, JSON manifests, content
 * types and weak ETags. Each raw request goes through send, which sets If-Match only when given,
 * streams an optional body at a fixed length and packs status, body, content type and ETag into a
 * Reply. multipart builds a one-part form body and hands it to send. Every test reads the base URL
 * that start stores, so start must run first. The last test reaches the same blobs through a
 * client resource instead of raw HTTP.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.hash.Hashing;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.RunningProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The blob store (Solr collection system_blobs) through the running program's /blobs, over HTTP
 * and through BlobClientResource.
 */
public class BlobResourceTest {

  /**
   * Base URL of the blob endpoints, set once in start and read by the tests, multipart and send's
   * callers.
   */
  private static String blobs;

  @BeforeClass
  public static void start() throws Exception {
    // RunningProgram.start yields the program's base URL, to which the blob path is appended.
    blobs = RunningProgram.start() + "/blobs";
  }

  @Test
  public void rawUploadIsListedReadAndDeleted() throws Exception {
    // The 3000 bytes run through every byte value, so the round trip must keep arbitrary binary
    // data, not only text.
    byte[] bytes = allByteValues(3000);
    // A raw POST names no id, so the id comes back in the manifest and must equal the name.
    Reply posted = send("POST", blobs, bytes, "application/java-archive", null);
    assertEquals(posted.text(), 200, posted.status);
    Map<?, ?> manifest = posted.json();
    String id = (String) manifest.get("id");
    assertEquals(id, manifest.get("name"));
    assertEquals(3000, ((Number) manifest.get("size")).intValue());
    assertEquals("application/java-archive", manifest.get("contentType"));
    // Guava's HashCode.toString gives lowercase hex, so the server must report the MD5 in that
    // form.
    assertEquals(Hashing.md5().hashBytes(bytes).toString(), manifest.get("md5"));
    // The version is read through Number because a parsed JSON integer may be an Integer or a Long
    // depending on its size.
    long version = ((Number) manifest.get("version")).longValue();

    Reply got = send("GET", blobs + "/" + id, null, null, null);
    assertEquals(200, got.status);
    assertArrayEquals(bytes, got.body);
    assertEquals("application/java-archive", got.contentType);
    // The ETag is weak and quotes the manifest version, e.g. version 3 gives W/"3".
    assertEquals("W/\"" + version + "\"", got.etag);

    assertEquals(manifest, send("GET", blobs + "/" + id + "/manifest", null, null, null).json());
    assertTrue(ids(send("GET", blobs, null, null, null)).contains(id));

    // After the delete, the content, the manifest and the list entry must all be gone.
    assertEquals(204, send("DELETE", blobs + "/" + id, null, null, null).status);
    assertEquals(404, send("GET", blobs + "/" + id, null, null, null).status);
    assertEquals(404, send("GET", blobs + "/" + id + "/manifest", null, null, null).status);
    assertFalse(ids(send("GET", blobs, null, null, null)).contains(id));
  }

  @Test
  public void multipartUploadIsStoredUnderItsFileName() throws Exception {
    byte[] bytes = "alpha\nbeta\n".getBytes(StandardCharsets.UTF_8);
    // The part is named "file" and no query is added, so the stored id is the part's file name.
    Reply posted = multipart("file", "words-multipart.txt", "text/plain", bytes, "");
    assertEquals(posted.text(), 200, posted.status);
    assertEquals("words-multipart.txt", posted.json().get("id"));
    assertEquals("text/plain", posted.json().get("contentType"));

    Reply got = send("GET", blobs + "/words-multipart.txt", null, null, null);
    assertArrayEquals(bytes, got.body);
    assertEquals("text/plain", got.contentType);
    assertEquals(204, send("DELETE", blobs + "/words-multipart.txt", null, null, null).status);
  }

  @Test
  public void putReplacesTheBlobWhileItsVersionMatches() throws Exception {
    String url = blobs + "/model-put.bin";
    // A PUT to an id that does not exist yet creates the blob.
    Reply first = send("PUT", url, bytes("one"), "application/octet-stream", null);
    assertEquals(first.text(), 200, first.status);
    long v1 = ((Number) first.json().get("version")).longValue();

    // no If-Match: any version
    Reply second = send("PUT", url, bytes("two"), "application/octet-stream", null);
    assertEquals(200, second.status);
    long v2 = ((Number) second.json().get("version")).longValue();
    // Each write produces a new version, even without a condition.
    assertNotEquals(v1, v2);

    // a stale version is refused, the current one (as the ETag names it) accepted
    Reply stale = send("PUT", url, bytes("three"), "application/octet-stream", "\"" + v1 + "\"");
    assertEquals(409, stale.status);
    assertEquals("BLOB-0004", stale.json().get("error"));
    // The weak form W/"v" taken from GET is also accepted as If-Match, and the content type is
    // replaced along with the content.
    String etag = send("GET", url, null, null, null).etag;
    assertEquals(200, send("PUT", url, bytes("four"), "text/plain", etag).status);
    Reply got = send("GET", url, null, null, null);
    assertEquals("four", new String(got.body, StandardCharsets.UTF_8));
    assertEquals("text/plain", got.contentType);

    // v2 became stale when the "four" PUT ran, so this conditional delete is refused; got.etag
    // holds the current version.
    assertEquals(409, send("DELETE", url, null, null, "\"" + v2 + "\"").status);
    assertEquals(204, send("DELETE", url, null, null, got.etag).status);
  }

  @Test
  public void errorPaths() throws Exception {
    // unknown id
    assertEquals(404, send("GET", blobs + "/no-such-blob", null, null, null).status);
    // A missing manifest answers with a JSON error body carrying code BLOB-0001.
    assertEquals("BLOB-0001", send("GET", blobs + "/no-such-blob/manifest", null, null, null).json().get("error"));
    assertEquals(404, send("DELETE", blobs + "/no-such-blob", null, null, null).status);
    // A conditional PUT on a missing blob is a version conflict (409), not a 404.
    assertEquals(409, send("PUT", blobs + "/no-such-blob", bytes("x"), "text/plain", "\"12345\"").status);
    // form posts must be multipart, with a part named "file"
    assertEquals(406, send("POST", blobs, bytes("a=b"), "application/x-www-form-urlencoded", null).status);
    assertEquals(400, multipart("other", "x.txt", "text/plain", bytes("x"), "").status);
    // no content
    assertEquals(411, send("POST", blobs, new byte[0], "text/plain", null).status);
    Reply empty = multipart("file", "empty.txt", "text/plain", new byte[0], "");
    assertEquals(400, empty.status);
    assertEquals("BLOB-0002", empty.json().get("error"));
    // a declared length above the maximum (50 MiB) is refused before reading
    Reply tooLarge = multipart("file", "large.bin", "application/octet-stream", bytes("x"), "?Content-Length=60000000");
    assertEquals(413, tooLarge.status);
    assertEquals("BLOB-0003", tooLarge.json().get("error"));
    // The refused upload must leave nothing stored under its file name.
    assertFalse(ids(send("GET", blobs, null, null, null)).contains("large.bin"));
  }

  @Test
  public void clientResourceReachesTheBlobs() throws Throwable {
    // try-with-resources closes the factory when the test ends, even after a failed assertion.
    try (ClientResourceFactory factory = ClientResourceFactory.newStickyClientFactory(RunningProgram.zkConnect(), "apollo")) {
      BlobClientResource client = factory.newResource(BlobClientResource.class);
      byte[] bytes = allByteValues(1000);

      // Both length arguments carry the byte count, 1000.
      Blob put = client.putBlob("client-blob", IfMatchHeader.DEFAULT, "application/java-archive+spark-job",
          (long) bytes.length, (long) bytes.length, new ByteArrayInputStream(bytes));
      assertEquals("client-blob", put.getName());
      assertEquals(1000, put.getSize());

      Blob manifest = client.getBlobManifest("client-blob");
      assertEquals(put.getVersion(), manifest.getVersion());
      assertEquals("application/java-archive+spark-job", manifest.getContentType());
      // The content is read fully from the raw response stream and compared byte for byte.
      assertArrayEquals(bytes, IOUtils.toByteArray(client.getBlob("client-blob").getRawResponse()));
      assertTrue(names(client.listBlobManifests()).contains("client-blob"));

      // 5L is the byte length of "hello"; the server assigns the id, which is read back from
      // posted for the delete.
      Blob posted = client.postBlob(IfMatchHeader.DEFAULT, "text/plain", 5L, null, new ByteArrayInputStream(bytes("hello")));
      assertEquals(5, posted.getSize());
      client.deleteFile(posted.getId(), IfMatchHeader.DEFAULT);

      // The delete is conditioned on the manifest's version, which still matches because nothing
      // was written after the put.
      client.deleteFile("client-blob", IfMatchHeader.valueOf(Long.toString(manifest.getVersion())));
      // Once deleted, a manifest lookup must throw RESTError with status 404; returning normally
      // fails the test.
      try {
        client.getBlobManifest("client-blob");
        fail("deleted blob still found");
      } catch (RESTError e) {
        assertEquals(404, e.getHttpStatus());
      }
    }
  }

  // helpers

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The cast to byte wraps, so i = 255 gives -1 and i = 256 gives 0 again; in 3000 bytes each
   * value appears 11 or 12 times.
   */
  private static byte[] allByteValues(int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) i;
    }
    return bytes;
  }

  /**
   * Parses a list reply as a JSON array of objects and collects each object's id; a body that is
   * not such an array throws.
   */
  private static List<String> ids(Reply list) throws IOException {
    List<String> ids = new ArrayList<>();
    for (Object blob : RunningProgram.MAPPER.readValue(list.body, List.class)) {
      ids.add((String) ((Map<?, ?>) blob).get("id"));
    }
    return ids;
  }

  private static List<String> names(Collection<Blob> blobs) {
    List<String> names = new ArrayList<>();
    for (Blob blob : blobs) {
      names.add(blob.getName());
    }
    return names;
  }

  /**
   * Writes one form-data part with CRLF line endings, as the multipart format requires, closed by
   * the boundary followed by "--". The query is appended directly to the base URL, so it must be
   * empty or begin with "?".
   */
  private static Reply multipart(String part, String fileName, String contentType, byte[] content, String query)
      throws IOException {
    String boundary = "----blob-test-boundary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\""
        + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n"));
    body.write(content);
    body.write(bytes("\r\n--" + boundary + "--\r\n"));
    return send("POST", blobs + query, body.toByteArray(), "multipart/form-data; boundary=" + boundary, null);
  }

  /**
   * Every raw HTTP call in this class goes through here. A null body sends no content and no
   * Content-Type; a null ifMatch sends no condition.
   */
  private static Reply send(String method, String url, byte[] body, String contentType, String ifMatch)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    if (ifMatch != null) {
      connection.setRequestProperty("If-Match", ifMatch);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      // Fixed-length streaming sends a Content-Length equal to the array's length instead of
      // chunking, so an empty array goes out declared as 0 bytes.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    // getResponseCode sends the request and waits for the status before either stream is read.
    int status = connection.getResponseCode();
    // For statuses of 400 and above, HttpURLConnection's getInputStream throws, so the error
    // stream is read instead; it can be null when there is no body, which gives an empty array.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
    return new Reply(status, bytes, connection.getContentType(), connection.getHeaderField("ETag"));
  }

  /**
   * Immutable snapshot of one response, so assertions can read any part after the connection is
   * done.
   */
  private static class Reply {
    final int status;
    final byte[] body;
    final String contentType;
    final String etag;

    Reply(int status, byte[] body, String contentType, String etag) {
      this.status = status;
      this.body = body;
      this.contentType = contentType;
      this.etag = etag;
    }

    /**
     * Status and body as text, used as assertion messages so a failure shows what the server
     * answered.
     */
    String text() {
      return status + " " + new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Parses the body as a JSON object; an empty body, as in a 204 reply, makes it throw.
     */
    Map<?, ?> json() throws IOException {
      return RunningProgram.MAPPER.readValue(body, Map.class);
    }
  }
}
