package com.ixsadex.connectors;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Information about a document as found on a remote system.
 *
 */
public class FetchItem implements Serializable {
  private static final long serialVersionUID = -8638337975393568471L;

  // timestamp that determines whether a document has been modified or not.
  // defaults to nanoTime unless set explicitly
  private volatile String timestamp = String.valueOf(System.nanoTime());

  // the primary URI that this fetch item corresponds to
  private String fetchedUri;
  
  // the nominal fetch time in ms
  private long fetchTime = System.currentTimeMillis();

  // number of documents this item stands for
  private int docsCount = 1;

  // the linked URLs
  private Set<String> outlinks = null;

  // flag stating whether a document was fetched or not
  private transient volatile boolean fetched = false;
  
  /**
   * Stays set across serialization, while fetched is transient and reads back false.
   */
  private volatile boolean discarded = false;
  private volatile String discardMessage;

  // size of the document in bytes
  private volatile long byteSize = 0;

  // exception raised while fetching, if any
  private volatile FetchItemException exception;
  
  public FetchItem() {
  }
  
  public FetchItem(String timestamp, int docsCount) {
    this.timestamp = timestamp;
    this.docsCount = docsCount;
  }
  
  /**
   * Leaves timestamp and outlinks untouched, and sets docsCount and fetchTime to 0 rather than to
   * their constructor defaults of 1 and the current time.
   */
  public void reset() {
    discarded = false;
    exception = null;
    setFetchedUri(null);
    fetchTime = 0;
    docsCount = 0;
    fetched = false;
    discarded = false;
    discardMessage = null;
    byteSize=0;
  }

  /**
   * @return timestamp that describes the version of the document and can be used for change detection.
   */
  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * @return the time the item was fetched.
   */
  public long getFetchTime() {
    return fetchTime;
  }

  public void setFetchTime(long fetchTime) {
    this.fetchTime = fetchTime;
  }

  /**
   * @return whether the document was actually fetched or not.
   */
  public boolean isFetched() {
    return fetched;
  }

  public void setFetched(boolean fetched) {
    this.fetched = fetched;
  }

  /**
   * @return whether the fetched data was discarded or not.
   */
  public boolean isDiscarded() {
    return discarded;
  }
  
  public void discard() {
    discard(null);
  }
  
  public void discard(String message) {
    // The message is written before the flag, so a thread that sees discarded as true also sees
    // the message.
    this.discardMessage = message;
    this.discarded = true;
  }

  public void setDiscarded(boolean discarded) {
    this.discarded = discarded;
  }

  /**
   * @return an optional message describing why the item was discarded, typically intended for logging or debugging purposes
   */
  public String getDiscardMessage() {
    return discardMessage;
  }

  public void setDiscardMessage(String discardMessage) {
    this.discardMessage = discardMessage;
  }

  /**
   * @return the exception raised while fetching, or null
   */
  public FetchItemException getException() {
    return exception;
  }

  public void setException(FetchItemException exception) {
    this.exception = exception;
  }

  /**
   * Compares current timestamp with the value passed, where
   * the current timestamp is of this item, and the one passed is the one
   * present in the data source for the item.
   *
   * @param otherTimestamp
   * @return true if either timestamp is null or they differ, otherwise false.
   *
   */
  public boolean isModified(String otherTimestamp) {
    // A null on either side counts as modified, so an item without a timestamp is always
    // reprocessed.
    return timestamp == null || otherTimestamp == null || !timestamp.equals(otherTimestamp);
  }
  
  public long getByteSize() {
    return this.byteSize;
  }

  public void setByteSize(long byteSize) {
    this.byteSize = byteSize;
  }

  public int getDocsCount() {
    return docsCount;
  }

  public void setDocsCount(int docsCount) {
    this.docsCount = docsCount;
  }

  /**
   * Retrieves the URI of the actual document being fetched.
   * 
   * @return      the URI of the document.
   */
  public String getFetchedUri() {
    return fetchedUri;
  }
  
  /**
   * Set the URI of the actual document being fetched.
   * 
   * @param fetchedUri  external URI (e.g. "http://..."
   */
  public void setFetchedUri(String fetchedUri) {
    this.fetchedUri = fetchedUri;
  }

  /**
   * Retrieves links found.
   */
  public Set<String> getOutlinks() {
    // Null until addOutlink or setOutlinks is first called; the live set is returned, not a copy.
    return outlinks;
  }
  
  /**
   * Adds a target link found.
   */
  public synchronized void addOutlink(String outlink) {
    // Calling with a null link still creates the empty set, so getOutlinks then returns an empty
    // set instead of null.
    if (this.outlinks == null) {
      this.outlinks = new HashSet<>();
    }
    
    if (outlink != null) {
      this.outlinks.add(outlink);
    }
  }
  
  /**
   * Despite the name this merges into the existing set rather than replacing it; passing null or
   * an empty set never clears earlier links.
   */
  public synchronized void setOutlinks(Set<String> outlinks) {
    if (this.outlinks == null) {
      this.outlinks = new HashSet<>();
    }

    if (outlinks != null) {
      this.outlinks.addAll(outlinks);
    }
  }

  @Override
  public String toString() {
    return "FetchItem [timestamp=" + timestamp + ", fetchedUri=" + fetchedUri + ", fetchTime=" + fetchTime + ", docsCount=" +
      docsCount + ", outlinks=" + outlinks + ", discarded=" + discarded + ", discardMessage=" + discardMessage +
      ", byteSize=" + byteSize + ", exception=" + exception + "]";
  }
}
