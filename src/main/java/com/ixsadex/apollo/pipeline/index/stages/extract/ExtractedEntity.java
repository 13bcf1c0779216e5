package com.ixsadex.apollo.pipeline.index.stages.extract;

/**
 * An entity found in a text: its text, its type and where it is, from the index of its first
 * character to the index of its last (inclusive).
 */
public class ExtractedEntity {

  private final String text;
  private final String entityType;
  private final int startIndex;
  private final int endIndex;

  public ExtractedEntity(String text, String entityType, int startIndex, int endIndex) {
    this.text = text;
    this.entityType = entityType;
    this.startIndex = startIndex;
    // endIndex is inclusive: "cat" at the start of a text gives 0 and 2, so substring needs
    // endIndex + 1.
    this.endIndex = endIndex;
  }

  public String getText() {
    return text;
  }

  public String getEntityType() {
    return entityType;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  @Override
  public String toString() {
    return entityType + ":" + text + "[" + startIndex + "," + endIndex + "]";
  }
}
