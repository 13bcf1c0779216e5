/*
 * A MultivaluedHashMap of strings to objects whose Jackson creator constructor prints a line to
 * standard error.
 */
package com.ixsadex.apollo.common.jackson;

import javax.ws.rs.core.MultivaluedHashMap;

import org.codehaus.jackson.annotate.JsonCreator;

public class MultivaluedMapImpl
extends MultivaluedHashMap<String, Object> {

  @JsonCreator
  public MultivaluedMapImpl() {
    System.err.println("...");
  }
}
