/*
 * Common accessors shared by the CSV and JSON parsing configs.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

public interface ParsingConfig {
  public String getSourceField();
  public Boolean isInheritFields();
}
