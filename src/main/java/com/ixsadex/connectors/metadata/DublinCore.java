/*
 * String keys for Dublin Core metadata fields, shared as constants so every connector writes the
 * same field names.
 */
package com.ixsadex.connectors.metadata;

/**
 * Dublin Core metadata.
 */
public interface DublinCore {
  
  /**
   * Each value is the lowercase element name, for example TITLE is "title", so keys can be
   * compared as plain strings.
   */
  public static final String FORMAT = "format";
  public static final String IDENTIFIER = "identifier";
  public static final String MODIFIED = "modified";
  public static final String CONTRIBUTOR = "contributor";
  public static final String COVERAGE = "coverage";
  public static final String CREATOR = "creator";
  public static final String DATE = "date";
  public static final String DESCRIPTION = "description";
  public static final String LANGUAGE = "language";
  public static final String PUBLISHER = "publisher";
  public static final String RELATION = "relation";
  public static final String RIGHTS = "rights";
  public static final String SOURCE = "source";
  public static final String SUBJECT = "subject";
  public static final String TITLE = "title";
  public static final String TYPE = "type";
  
}
