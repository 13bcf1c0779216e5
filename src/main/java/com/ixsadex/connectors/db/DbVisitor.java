package com.ixsadex.connectors.db;

/**
 * Visits the items of a crawl database table in key order, from the start key to the end key (both
 * included, null for no bound), at most rows of them (at least one).
 */
public abstract class DbVisitor {

  private final String startKey;
  private final String endKey;
  private final long rows;

  /**
   * The keys and the row count are stored as given, with no check here.
   */
  public DbVisitor(String startKey, String endKey, long rows) {
    this.startKey = startKey;
    this.endKey = endKey;
    this.rows = rows;
  }

  public String getStartKey() {
    return startKey;
  }

  public String getEndKey() {
    return endKey;
  }

  public long getRows() {
    return rows;
  }

  /**
   * This is called for each item the database visits, with its key and value.
   */
  public abstract void visit(String key, Object value) throws Exception;
}
