package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import javax.ws.rs.Path;

/**
 * A collection's stopwords.txt, imported and exported as a file.
 */
@ServiceName("stopwords")
@Path("/stopwords")
public interface StopwordsClientResource extends AbstractSolrResourceClientResource {
}
