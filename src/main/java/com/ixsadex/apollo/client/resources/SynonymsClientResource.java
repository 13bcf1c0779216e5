package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import java.util.List;

import javax.ws.rs.Path;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A collection's synonyms.txt, imported and exported as a file; its JSON form is a list of
 * {@link Synonym}.
 */
@ServiceName("synonyms")
@Path("/synonyms")
public interface SynonymsClientResource extends AbstractSolrResourceClientResource {

  /**
   * One line of synonyms.txt: "a,b,c" (match only, equivalent terms) or "a,b=>c,d" (match terms
   * replaced by the replace terms).
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  class Synonym {
    /**
     * Always present; holds every term of a line without "=>", or the left side of one with it.
     */
    public List<String> match;
    /**
     * Null for a line without "=>"; NON_NULL then leaves it out of the JSON.
     */
    public List<String> replace;
  }
}
