package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.common.util.QueryUtils;

public class GraphUtils {

    public static final int MAX_TITLE_LENGTH = 50;

    private GraphUtils() {
    }

    /**
     * Returns relevant node type for vertex graph entry; maps click and docId types to
     * doc_id_s, drops url types, and normalizes other types to an "_id_s" suffix.
     */
    public static String getVertexType(String input) {
        // Url types map to an empty string, which callers treat as no vertex.
        String rawType = FieldUtils.getTypeFromField(input);
        String vertexType;

        if (rawType.equals("url")) {
            vertexType = "";
        } else if (rawType.equals("click") ||
                rawType.equals("docId")) {
            vertexType = "doc_id_s"; // click -> doc_id_s
        } else if (!rawType.endsWith("_id")) {
            // Example: a raw type "user" becomes user_id and then user_id_s; "session_id" becomes
            // session_id_s.
            vertexType = rawType + "_id";
        } else {
            vertexType = rawType;
        }

        if (!vertexType.equals("") && !vertexType.endsWith("_s")) {
            vertexType += "_s";
        }

        return vertexType;
    }

    /**
     * Returns a cleaned version of a url to use as a document's title string.
     * Strips http[s] occurrences and digits, truncates to last MAX_TITLE_LENGTH chars,
     * then cleans up the result.
     */
    public static String generateTitleFromURL(String url) {
        String title = url;

        // Removes every "http" occurrence, even inside words; digits are removed next.
        title = title.replaceAll("(http|https)", "");
        title = title.replaceAll("\\d", "");

        // Keeps the last 50 characters, since the tail of a url usually names the page.
        if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(title.length() - MAX_TITLE_LENGTH);
        }

        title = QueryUtils.cleanup(title, false, true);

        return title;
    }
}
