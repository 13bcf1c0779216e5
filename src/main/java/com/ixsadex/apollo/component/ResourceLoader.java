package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resources stages name in their configs (OpenNLP models, lookup and exclusion lists):
 * a key is the id of a blob in the blob store.
 */
@Singleton
public class ResourceLoader {

  private final BlobStore blobStore;

  @Inject
  public ResourceLoader(BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  public boolean exists(String key) throws IOException {
    // A missing key gives false rather than an exception.
    return blobStore.getBlob(key).isPresent();
  }

  /**
   * A new stream over the blob's bytes; the caller closes it.
   */
  public InputStream get(String key) throws IOException {
    Optional<Blob> blob = blobStore.getBlob(key);
    if (!blob.isPresent()) {
      // FileNotFoundException is an IOException, so callers that handle I/O failures also handle a
      // missing blob.
      throw new FileNotFoundException("No blob '" + key + "'");
    }
    return blob.get().open();
  }
}
