/*
 * Marker subtype of MetricsSource adding no methods, parallel to ClusterMetricsSource.
 */
package com.ixsadex.apollo.usage.source;

public interface LocalMetricsSource extends MetricsSource {
}
