/*
 * Finds the Spark master through a Curator service registry and exposes it as an optional cluster
 * value. Once the application is ready, init gives the poller a callable that looks up the
 * versioned spark-master service name. When instances exist, their URI specs are joined with
 * commas into one master URL, stored in the shared field and returned. Until then, get and
 * getDefaultSparkCluster both return an absent value.
 */
package com.ixsadex.spark;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.startup.ExternalDependencyPoller;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collection;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultSparkClusterRegistrar implements Provider<Optional<DefaultSparkClusterRegistrar.DefaultSparkCluster>>, DefaultSparkClusterProvider {
  private static final Logger log = LoggerFactory.getLogger(DefaultSparkClusterRegistrar.class);
  public static final String SPARK_MASTER_SERVICE_NAME = Version.getServiceNameWithVersion("spark-master");
  protected final ExternalDependencyPoller poller;
  /**
   * Starts absent and is replaced only through setDefaultSparkCluster, which the poll callable
   * calls once it finds instances.
   */
  private Optional<DefaultSparkCluster> defaultSparkCluster = Optional.absent();

  @Inject
  public DefaultSparkClusterRegistrar(ExternalDependencyPoller poller) {
    this.poller = poller;
  }

  @WhenReady
  public void init(final CuratorServiceRegistryComponent serviceRegistry) {
    log.info("Scheduling poll to look for Spark Master");
    // The lookup runs through the poller instead of once here, so a master that registers after
    // startup can still be found on a later call.
    poller.watch(new Callable<Optional<?>>() {
      @Override
      public Optional<?> call() throws Exception {
        log.debug("Looking for Spark Master");
        Collection<ServiceInstance<ResourceDescriptor>> services = serviceRegistry.getService(SPARK_MASTER_SERVICE_NAME);
        if (services != null && !services.isEmpty()) {
          // Example: two instances whose URI specs are a and b yield "a,b"; skipNulls drops the
          // null that the transform returns for a null instance, so no empty segment appears.
          String sparkURL = Joiner.on(",").skipNulls().join(
              Collections2.transform(services, new Function<ServiceInstance<ResourceDescriptor>, String>() {
                @Nullable
                @Override
                public String apply(@Nullable ServiceInstance<ResourceDescriptor> input) {
                  if (input == null) return null;
                  return input.buildUriSpec();
                }
              })
          );

          log.info("found Spark Master(s) at " + sparkURL);

          // The same Optional is both stored for the getters and returned as the callable's
          // result.
          Optional<DefaultSparkCluster> optional = Optional.of(new DefaultSparkCluster(sparkURL));
          setDefaultSparkCluster(optional);
          return optional;
        } else {
          log.debug("Nope, haven't found one yet.");
          // Leaves the stored value untouched, so readers keep seeing absent.
          return Optional.absent();
        }
      }
    }, 10);
  }

  protected void setDefaultSparkCluster(Optional<DefaultSparkCluster> defaultSparkClusterOptional) {
    this.defaultSparkCluster = defaultSparkClusterOptional;
  }

  public Optional<DefaultSparkCluster> getDefaultSparkCluster() {
    return defaultSparkCluster;
  }

  @Override
  public Optional<DefaultSparkCluster> get() {
    return defaultSparkCluster;
  }

  /**
   * Immutable holder for the comma-joined master URL string built in init.
   */
  public static class DefaultSparkCluster implements SparkCluster {
    private final String masterURL;

    public DefaultSparkCluster(String masterURL) {
      this.masterURL = masterURL;
    }

    @Override
    public String getMasterURL() {
      return masterURL;
    }

    @Override
    public String toString() {
      return "SparkCluster{" +
          "'" + masterURL + '\'' +
          '}';
    }
  }
}
