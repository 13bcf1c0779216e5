/*
 * Marker subtype of MetricsSource adding no methods; four sources here auto-bind under it as
 * multiple bindings.
 */
package com.ixsadex.apollo.usage.source;

public interface ClusterMetricsSource extends MetricsSource {
}
