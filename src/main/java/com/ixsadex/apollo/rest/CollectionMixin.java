/*
 * Jackson mix-in that hides the "features" property of whatever class it is attached to.
 */
package com.ixsadex.apollo.rest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties("features")
public abstract class CollectionMixin {
}
