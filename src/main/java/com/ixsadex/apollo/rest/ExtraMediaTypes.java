/*
 * Media-type constants beyond the JAX-RS defaults, each kept as a string for annotations such as
 * @Produces and @Consumes and as a parsed MediaType for comparisons such as isCompatible.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MediaType;

/**
 * Extending MediaType lets callers reach its inherited constants, such as APPLICATION_JSON,
 * through this class as well.
 */
public class ExtraMediaTypes extends MediaType {
    public static final String APPLICATION_WILDCARD = "application/*";
    public static final MediaType APPLICATION_WILDCARD_TYPE = MediaType.valueOf(APPLICATION_WILDCARD);
    public static final String TEXT_WILDCARD = "text/*";
    public static final MediaType TEXT_WILDCARD_TYPE = MediaType.valueOf(TEXT_WILDCARD);

    public static final String TEXT_JSON = "text/json";
    public static final MediaType TEXT_JSON_TYPE = MediaType.valueOf(TEXT_JSON);

    public static final String TEXT_CSV = "text/csv";
    public static final MediaType TEXT_CSV_TYPE = MediaType.valueOf(TEXT_CSV);

    public static final String PIPELINE_DOCUMENT = "application/vnd.ixsadex-document";
    public static final MediaType PIPELINE_DOCUMENT_TYPE = MediaType.valueOf(PIPELINE_DOCUMENT);
    public static final String SOLR_XML_DOCUMENT = "application/vnd.solr-document";
    /**
     * The qs parameter is a server-side quality factor: when a client accepts this and another
     * type equally, content negotiation prefers the type with the higher qs.
     */
    public static final String SOLR_XML_DOCUMENT_WITH_QUALITY_FACTOR = "application/vnd.solr-document; qs=0.9";

    public static final MediaType SOLR_XML_DOCUMENT_TYPE = MediaType.valueOf(SOLR_XML_DOCUMENT);
}
