package com.ixsadex.apollo.common.models;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A stored blob: its manifest (what the blob API answers as JSON) and, where it comes from the
 * store, its bytes through {@link #open()}. The name is the id; the version changes with each
 * write and is what an If-Match header names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Blob {
  /**
   * Always equal to name when built by the constructor; a setter can make them differ.
   */
  private String id;
  private String name;
  private String contentType;
  private long size;
  private String md5;
  private Date modifiedTime;
  /**
   * Zero until set; the If-Match value compared on writes.
   */
  private long version;

  /**
   * Never part of the JSON; a Blob read from JSON has no content, and open() fails on it.
   */
  @JsonIgnore
  private transient ByteSource content;

  public Blob() {
  }

  public Blob(String id, String contentType, long size, String md5, Date modifiedTime, long version) {
    this.id = id;
    // The name starts as the id.
    this.name = id;
    this.contentType = contentType;
    this.size = size;
    this.md5 = md5;
    this.modifiedTime = modifiedTime;
    this.version = version;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * In bytes.
   */
  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /**
   * MD5 of the bytes, in hex.
   */
  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public Date getModifiedTime() {
    return modifiedTime;
  }

  public void setModifiedTime(Date modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  /**
   * The same manifest, whose {@link #open()} reads the bytes from the source.
   */
  public Blob withContent(ByteSource content) {
    // The constructor resets name to the id, so the name is copied after it to keep a name set
    // separately.
    Blob blob = new Blob(id, contentType, size, md5, modifiedTime, version);
    blob.name = name;
    // The source is shared, not copied; each open() asks it for a new stream.
    blob.content = content;
    return blob;
  }

  /**
   * A new stream of the blob's bytes, to be closed by the caller.
   *
   * @throws IllegalStateException for a manifest without content (e.g. one read from JSON)
   * @throws UncheckedIOException if the bytes cannot be read from the store
   */
  @JsonIgnore
  public InputStream open() {
    if (content == null) {
      // Only manifests made by withContent can be opened.
      throw new IllegalStateException("Blob '" + id + "' has no content here, only its manifest");
    }
    try {
      return content.openStream();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read blob '" + id + "'", e);
    }
  }

  @Override
  public String toString() {
    return "Blob [id=" + id + ", contentType=" + contentType + ", size=" + size + ", md5=" + md5
        + ", modifiedTime=" + modifiedTime + ", version=" + version + "]";
  }
}
