/*
 * Guice provider of an optional default Spark cluster. @ImplementedBy makes
 * DefaultSparkClusterRegistrar the implementation whenever no explicit binding exists.
 */
package com.ixsadex.spark;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;
import com.google.inject.Provider;

@ImplementedBy(DefaultSparkClusterRegistrar.class)
public interface DefaultSparkClusterProvider extends Provider<Optional<DefaultSparkClusterRegistrar.DefaultSparkCluster>> {
  Optional<DefaultSparkClusterRegistrar.DefaultSparkCluster> get();
}
