/*
 * Looks up and watches service instances through Curator service discovery under servicePath. init
 * must run first: every lookup goes through getDiscovery, which throws IllegalStateException
 * before init and after shutdown. Long-lived caches are kept per service name and providers per
 * name and strategy, while onAvailable uses short-lived caches that are kept in waiting only until
 * their callback fires. All three collections are guarded by this. shutdown closes whatever is
 * still open.
 */
package com.ixsadex.apollo.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side view of the service registry under servicePath: watched instance lists, providers
 * and availability callbacks per service name and version, looked up under the registered name
 * {@link Version#getServiceNameWithVersion(String, String)}.
 */
public class ServiceCache {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceCache.class);

  private final CuratorFramework curator;
  private final String servicePath;
  /**
   * One shared instance, so getServiceInstance always maps to the same provider key for a given
   * service.
   */
  private final ProviderStrategy<ResourceDescriptor> roundRobin = new RoundRobinStrategy<>();

  // guarded by this
  private final Map<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> caches = new HashMap<>();
  /**
   * The key is the list [service name, strategy], and List equality compares both elements, so
   * each distinct strategy gets its own started provider.
   */
  private final Map<List<Object>, ServiceProvider<ResourceDescriptor>> providers = new HashMap<>();
  /**
   * Caches started by watch; each is removed and closed when its callback fires or its start
   * fails, and otherwise when shutdown runs.
   */
  private final Set<org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> waiting = new HashSet<>();

  /**
   * Daemon threads run the onAvailable retry loops and the cache listeners, so they never keep the
   * JVM alive.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("service-cache-%d").build());
  private ServiceDiscovery<ResourceDescriptor> discovery;
  /**
   * Volatile because the retry loops read it without holding the lock.
   */
  private volatile boolean closed;

  public ServiceCache(CuratorFramework curator, String servicePath) {
    this.curator = curator;
    this.servicePath = servicePath;
  }

  /**
   * Needs no connection to ZooKeeper yet.
   */
  public synchronized void init() throws Exception {
    discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
        .client(curator)
        .basePath(servicePath)
        .serializer(new JsonInstanceSerializer<ResourceDescriptor>(ResourceDescriptor.class))
        .build();
    discovery.start();
  }

  /**
   * The current instances, from a cache that watches the service once it was asked for.
   */
  public List<ServiceInstance<ResourceDescriptor>> getServiceInstances(String name, String version) throws Exception {
    // A copy, so the caller gets a snapshot that later cache updates do not change.
    return new ArrayList<>(getCache(serviceName(name, version)).getInstances());
  }

  /**
   * One instance, in turn, or null when the service has none.
   */
  public ServiceInstance<ResourceDescriptor> getServiceInstance(String name, String version) throws Exception {
    // Uses the provider of the shared round-robin strategy; getInstance answers null when the
    // service has no instance.
    return getServiceProvider(name, version, roundRobin).getInstance();
  }

  /**
   * A started provider, one per service and strategy; it exists even while the service has no
   * instance.
   */
  public synchronized ServiceProvider<ResourceDescriptor> getServiceProvider(String name, String version,
                                                                          ProviderStrategy<ResourceDescriptor> strategy) throws Exception {
    final String serviceName = serviceName(name, version);
    // For example, ("search", "v1") with roundRobin gives the key [serviceName("search","v1"),
    // roundRobin].
    final List<Object> key = Arrays.<Object>asList(serviceName, strategy);
    ServiceProvider<ResourceDescriptor> provider = providers.get(key);
    if (provider == null) {
      provider = getDiscovery().serviceProviderBuilder()
          .serviceName(serviceName)
          .providerStrategy(strategy)
          .build();
      provider.start();
      providers.put(key, provider);
    }
    return provider;
  }

  /**
   * Calls back once, on another thread, with an instance of the service as soon as it has one
   * (right away if it has one now). Waits through ZooKeeper being unreachable.
   */
  public void onAvailable(final String name, final String version, final ServiceAvailableCallback callback) {
    final String serviceName = serviceName(name, version);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Retries once a second until watch succeeds or shutdown sets closed.
        while (!closed) {
          try {
            watch(serviceName, callback);
            return;
          } catch (Exception e) {
            LOG.warn("Could not watch service '" + serviceName + "', trying again", e);
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ie) {
              // shutdownNow interrupts these threads, which ends the loop.
              return;
            }
          }
        }
      }
    });
  }

  private void watch(final String serviceName, final ServiceAvailableCallback callback) throws Exception {
    final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache;
    synchronized (this) {
      // A fresh cache that is separate from the caches map, so it can be closed as soon as its
      // callback fires.
      cache = getDiscovery().serviceCacheBuilder().name(serviceName).build();
      waiting.add(cache);
    }
    // The listener and the direct check below can both see instances; compareAndSet makes the
    // callback run only once.
    final AtomicBoolean fired = new AtomicBoolean();
    final Runnable check = new Runnable() {
      @Override
      public void run() {
        List<ServiceInstance<ResourceDescriptor>> instances = cache.getInstances();
        if (!instances.isEmpty() && fired.compareAndSet(false, true)) {
          // The cache is closed before the callback runs, so later changes do not call check
          // again.
          stopWaiting(cache);
          LOG.debug("Service '" + serviceName + "' is available");
          try {
            callback.available(instances.get(0));
          } catch (RuntimeException e) {
            LOG.error("Callback for the availability of service '" + serviceName + "' failed", e);
          }
        }
      }
    };
    cache.addListener(new ServiceCacheListener() {
      @Override
      public void cacheChanged() {
        check.run();
      }

      @Override
      public void stateChanged(CuratorFramework client, ConnectionState newState) {
      }
    }, executor);
    try {
      cache.start();
    } catch (Exception e) {
      // A cache that fails to start is closed and dropped before rethrowing, so the retry loop
      // builds a new one.
      stopWaiting(cache);
      throw e;
    }
    // Covers instances that are already loaded when start returns, in case the listener does not
    // report them.
    check.run();
  }

  private void stopWaiting(org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache) {
    synchronized (this) {
      // Only the caller that actually removes the cache closes it, so a race between check and
      // shutdown closes it only once.
      if (!waiting.remove(cache)) {
        return;
      }
    }
    close(cache);
  }

  private synchronized org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> getCache(String serviceName) throws Exception {
    org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache = caches.get(serviceName);
    if (cache == null) {
      // It is started before it is stored, so a failed start leaves nothing cached and the next
      // call tries again.
      cache = getDiscovery().serviceCacheBuilder().name(serviceName).build();
      cache.start();
      caches.put(serviceName, cache);
    }
    return cache;
  }

  private ServiceDiscovery<ResourceDescriptor> getDiscovery() {
    // Checked without the lock; since closed is volatile, any lookup after shutdown throws.
    if (discovery == null || closed) {
      throw new IllegalStateException("ServiceCache is not started");
    }
    return discovery;
  }

  private static String serviceName(String name, String version) {
    return Version.getServiceNameWithVersion(name, version);
  }

  public void shutdown() throws Exception {
    final List<Closeable> toClose = new ArrayList<>();
    synchronized (this) {
      closed = true;
      toClose.addAll(waiting);
      toClose.addAll(caches.values());
      toClose.addAll(providers.values());
      waiting.clear();
      caches.clear();
      providers.clear();
      if (discovery != null) {
        toClose.add(discovery);
      }
    }
    // Interrupts the retry loops first, then closes everything collected under the lock, then
    // waits up to 5 seconds for the threads to end.
    executor.shutdownNow();
    for (Closeable c : toClose) {
      close(c);
    }
    executor.awaitTermination(5, TimeUnit.SECONDS);
  }

  private static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException | RuntimeException e) {
      // Failures are only logged at debug level, so one failed close does not stop the rest.
      LOG.debug("Error closing " + closeable, e);
    }
  }

  /**
   * Told when a service first has an instance.
   */
  public interface ServiceAvailableCallback {
    void available(ServiceInstance<ResourceDescriptor> instance);
  }
}
