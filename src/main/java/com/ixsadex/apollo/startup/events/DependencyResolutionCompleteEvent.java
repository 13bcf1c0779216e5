/*
 * An empty type with no fields or methods, so only its type carries meaning.
 */
package com.ixsadex.apollo.startup.events;

public class DependencyResolutionCompleteEvent {
}
