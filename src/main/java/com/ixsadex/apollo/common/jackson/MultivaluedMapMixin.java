/*
 * Its annotation makes Jackson deserialize the annotated type as a MultivaluedHashMap.
 */
package com.ixsadex.apollo.common.jackson;

import javax.ws.rs.core.MultivaluedHashMap;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(as = MultivaluedHashMap.class)
public abstract class MultivaluedMapMixin {
}
