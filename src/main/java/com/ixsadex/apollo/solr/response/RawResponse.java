package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;

/**
 * An answer passed on as bytes, with its media type when known. The body can be read or written
 * once.
 */
public class RawResponse implements WriteableResponse {

  /**
   * Single-use: once read or written, the body is gone.
   */
  private final InputStream rawResponse;
  private final MediaType mediaType;

  private RawResponse(InputStream rawResponse, MediaType mediaType) {
    this.rawResponse = rawResponse;
    this.mediaType = mediaType;
  }

  /**
   * Text, encoded in the charset (UTF-8 if absent).
   */
  public static RawResponse create(String body, Optional<MediaType> mediaType, Optional<Charset> charset) {
    byte[] bytes = body.getBytes(charset.or(StandardCharsets.UTF_8));
    // This form never adds the charset to the media type; it only encodes the text.
    return new RawResponse(new ByteArrayInputStream(bytes), mediaType.orNull());
  }

  /**
   * A stream, e.g. a stored blob; a charset, if given, is added to the content type.
   */
  public static RawResponse create(InputStream body, String contentType, Optional<Charset> charset) {
    // An unparsable content type throws IllegalArgumentException.
    MediaType mediaType = contentType == null ? null : MediaType.valueOf(contentType);
    if (mediaType != null && charset.isPresent()) {
      // E.g. "text/csv" with UTF-8 gives "text/csv;charset=UTF-8", replacing any charset the
      // content type had.
      mediaType = mediaType.withCharset(charset.get().name());
    }
    return new RawResponse(body, mediaType);
  }

  /**
   * Reading this stream consumes the body, and write then copies only what is left.
   */
  public InputStream getRawResponse() {
    return rawResponse;
  }

  @Override
  public MediaType getMediaType() {
    return mediaType;
  }

  /**
   * Copies the body and closes it.
   */
  @Override
  public void write(OutputStream out) throws IOException {
    try {
      ByteStreams.copy(rawResponse, out);
    } finally {
      // The body is closed even if copying fails; out is left open.
      rawResponse.close();
    }
  }
}
