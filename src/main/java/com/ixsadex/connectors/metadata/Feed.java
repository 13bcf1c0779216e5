/*
 * Metadata key names for feed author, tags, publish and update times, and the feed itself.
 */
package com.ixsadex.connectors.metadata;

public interface Feed {
    public static final String FEED_AUTHOR = "author";
    public static final String FEED_TAGS = "tag";
    public static final String FEED_PUBLISHED = "published";
    public static final String FEED_UPDATED = "updated";
    public static final String FEED = "feed";
}
