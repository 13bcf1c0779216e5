package com.ixsadex.apollo.service.aggregation.em.cache;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;

import java.util.Collections;
import java.util.Map;

/**
 * Maps a page URL to the first doc_id seen with it, so later doc_ids for the same URL collapse
 * onto that first one.
 */
public class URLCache {

  private Map<CharSequence, CharSequence> urlCache;

  public URLCache(int maxCacheSize) {
    urlCache = Collections.synchronizedMap(new LRUCache<CharSequence, CharSequence>(maxCacheSize));
  }

  // The URL is always read from the "url_s" field
  public String getCanonicalDocID(Aggregatable eventDocument, String docId) {
    String canonicalDocID = docId;

    Object value = eventDocument.getFirstFieldValue("url_s");
    if (null != value) {
      BytesCharSequence url = BytesCharSequence.of(value);
      // The containsKey and get pair is not atomic as a whole; each call is synchronized, but
      // another thread may act between them.
      if (urlCache.containsKey(url)) // already seen this URL; use the
      // canonical doc_id from the cache
        canonicalDocID = urlCache.get(url).toString();
      else
        // add this URL (and doc_id) to cache
        urlCache.put(url, BytesCharSequence.of(docId));
    }
    // Without a "url_s" value the passed docId comes back unchanged and nothing is cached.
    return canonicalDocID;
  }
}
