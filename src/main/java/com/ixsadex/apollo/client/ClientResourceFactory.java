package com.ixsadex.apollo.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.apache.curator.x.discovery.strategies.StickyStrategy;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use Curator service discovery to resolve interfaces to v1 service providers that are registered in zookeeper.  
 * Create resource proxies that use basic Jersey resources.  Transient connection errors will by default map
 * to a thrown {@link com.ixsadex.apollo.client.ClientResourceFactory.ServiceNotAvailableException} to allow
 * using an exponential backoff retry or some other contingency plan.  
 */
public class ClientResourceFactory implements Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(ClientResourceFactory.class);
	
	private final ServiceCache cache;

	private final ProviderStrategy<ResourceDescriptor> strategy;

	private final CuratorFramework curator;

	private final Client client;
	private final boolean managedCurator;
	private final boolean managedJersey;


	public ClientResourceFactory(CuratorFramework curator, String curatorNamespace,
								 String servicePath, ProviderStrategy<ResourceDescriptor> strategy,
								 Client client) {
		this(curator,curatorNamespace,servicePath,strategy,client,false,false);
	}
	
	/**
	 * Only the static factories pass managed=true, which makes close() also close the Curator
	 * client and the Jersey client they created.
	 */
	@SuppressWarnings("resource")
	private ClientResourceFactory(CuratorFramework curator, String curatorNamespace,
			String servicePath, ProviderStrategy<ResourceDescriptor> strategy,
			Client client, boolean managedCurator, boolean managedJersey) {
		this.cache = new ServiceCache(curator.usingNamespace(curatorNamespace), servicePath);
		this.strategy = strategy;
		this.curator = curator;
		this.client = client;
		this.managedCurator = managedCurator;
		this.managedJersey = managedJersey;
		try {
			// A failed cache start is logged and rethrown unchecked, so construction fails.
			// Throwables.propagate always throws here.
			cache.init();
		} catch (Exception e) {
			LOG.error("Error starting ServiceCache: ", e);
			Throwables.propagate(e);
		}
	}
	
	public Client getJerseyClient() {
		return client;
	}
	
	/**
	 * Get new resources from all known service instances, for fan-out scenarios.
	 * 
	 * @param resourceInterface
	 * @param headersIn
	 * @param headersOut
	 * @param filter
	 * @return List of Resources connecting to service instances
	 */
	public <C> List<C> newResources(final Class<C> resourceInterface, MultivaluedMap<String, String> headersIn,
			MultivaluedMap<String, String> headersOut, 
			Predicate<ServiceInstance<ResourceDescriptor>> filter) {
		
		String serviceName = getServiceName(resourceInterface);
		if (serviceName == null) throw new RuntimeException("Client resource is missing required @ServiceName annotation");

		List<ServiceInstance<ResourceDescriptor>> instances = null;
		try {
			instances = cache.getServiceInstances(serviceName, "v1");
		} catch (Exception e) {
			throw new ServiceNotAvailableException(serviceName, e);
		}
		// Both a failed lookup and an empty instance list map to ServiceNotAvailableException, so
		// callers handle one kind of error.
		if ((instances == null) || instances.isEmpty()) throw new ServiceNotAvailableException(serviceName);
		//debug
		LOG.debug(instances.size()+" ServiceInstance-s for "+serviceName);
		List<C> res = new ArrayList<>();

		for (ServiceInstance<ResourceDescriptor> instance : instances) {
			// Instances the filter rejects are skipped, so the list can be empty even though
			// instances exist.
			if (filter!=null && !filter.apply(instance)) continue;
			res.add((C)Proxy.newProxyInstance(
					AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
				@Override
				public ClassLoader run() {
					return resourceInterface.getClassLoader();
				}
			}),
			new Class[] {resourceInterface},
			
			new ClientResourceProxy(client, headersIn, headersOut, instance)));
		}
		return res;
	}	

	
	public <C> List<C> newResources(final Class<C> resourceInterface, MultivaluedMap<String, String> headersIn) {
		
		return newResources(resourceInterface, headersIn, 
				new MultivaluedHashMap<String, String>(), Predicates.<ServiceInstance<ResourceDescriptor>>alwaysTrue());
	}	

	public <C> C newResource(final Class<C> resourceInterface) {
		return newResource(resourceInterface, new MultivaluedHashMap<String, String>());
	}
	
	public <C> C newResource(final Class<C> resourceInterface, MultivaluedMap<String, String> headersIn,
			MultivaluedMap<String, String> headersOut) {
		
		String serviceName = getServiceName(resourceInterface);
		if (serviceName == null) throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");

		ServiceProvider<ResourceDescriptor> provider = null;
		
		try {
			provider = cache.getServiceProvider(serviceName, "v1",strategy);
		} catch (Exception e) {
			throw new ServiceNotAvailableException(serviceName, e);
		}
		// Service lookups always ask for version "v1".
		if (provider == null) throw new ServiceNotAvailableException(serviceName);
		
		return createProxy(resourceInterface, headersIn, headersOut, serviceName, provider);
		
	}
	
	/**
	 * @param resourceInterface
	 * @param headersIn
	 * @param headersOut
	 * @param serviceName
	 * @param provider
	 * @return proxy for instance or provider
	 */
	private <C> C createProxy(final Class<C> resourceInterface, MultivaluedMap<String, String> headersIn,
			MultivaluedMap<String, String> headersOut, String serviceName, ServiceProvider<ResourceDescriptor> provider) {
		return (C)Proxy.newProxyInstance(
				AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
					@Override
					public ClassLoader run() {
						return resourceInterface.getClassLoader();
					}
				}),
				new Class[] {resourceInterface},
				
				new ClientResourceProxy(client, headersIn, headersOut, provider, serviceName));
	}
	
	/**
	 * Bang away at the address and port until it is available. Log a debug message for every attempt to connect that fails
	 */
	private void blockUntilPortIsReady(String name, String address, Integer port) {
		SocketAddress socketAddress = new InetSocketAddress(address, port);

		SocketChannel channel = null;
		// 60 attempts at 500 ms cap the wait at about 30 seconds, which the message reports as
		// 60*500/1000 = 30.
		int waitMillis = 500;
		int maxAttempts = 60;

		// now wait for up to 30 seconds for the server to actually come up on the network.
		try {
			for ( int i=0; i<maxAttempts; ++i ) {
				try {
					channel = SocketChannel.open(socketAddress);
					// The probe channel is only a reachability test. It is closed in the finally
					// block, but the reference stays non-null so the check below can tell success.
					break;
				} catch (IOException e) {
					LOG.debug("Server '" + name + "' is not yet available on " + socketAddress.toString() + ". " +
							"Retrying." );
					try {
						Thread.sleep(waitMillis);
					} catch (InterruptedException e1) {
						LOG.warn("Interrupted while sleeping waiting for port to become available");
						// On interrupt the loop stops early without restoring the interrupt flag.
						// If no channel was opened, the method then throws.
						break;
					}
				}
			}
		} finally {
			if ( channel != null ) {
				try {
					channel.close();
				} catch (IOException e) {
					LOG.warn("Error while closing our test channel. This is non-terminal:  " + e.getMessage());
				}
			}
		}

		// Reaching here with no channel means every attempt failed or the wait was interrupted.
		if ( channel == null ) {
			String msg = "Error while waiting for our service to become available: " +
					"waited " + (maxAttempts * waitMillis / 1000) + " seconds, " +
					"and server still isn't responding to " + address + ":" + port;
			LOG.error(msg);

			throw new IllegalStateException(msg);
		}
	}
	
	public <C> C newResource(final Class<C> resourceInterface, MultivaluedMap<String, String> headersIn) {
		return newResource(resourceInterface,headersIn,new MultivaluedHashMap<String,String>());
	}
	
	public interface ResourceAvailableCallback<T> {
		void available(T resource);
	}
	
	public <C> void addListener(final Class<C> resourceInterface, final ResourceAvailableCallback<C> callback) {
		// A missing @ServiceName annotation is not checked here, so it throws NullPointerException
		// instead of the IllegalArgumentException that newResource uses.
		ServiceName serviceName = resourceInterface.getAnnotation(ServiceName.class);
		
		cache.onAvailable(serviceName.value(), "v1", new ServiceCache.ServiceAvailableCallback(){

			@Override
			public void available(ServiceInstance<ResourceDescriptor> resource) {
				// The SSL port is preferred when one is registered. The callback runs only once
				// the port accepts TCP connections.
				blockUntilPortIsReady(resource.getName(), resource.getAddress(), resource.getSslPort() != null ? resource.getSslPort() : resource.getPort() );
				
				callback.available(newResource(resourceInterface));
			}
			
		});
	}

	@Override
	public void close() throws IOException {
		LOG.info("Shutting down service cache");
		try {
			// The cache is shut down before the Curator client it reads from is closed.
			cache.shutdown();
		} catch (Exception e) {
			throw new IOException("Could not shutdown ServiceProviderCache", e);
		}
		if (managedCurator) {
			LOG.info("Closing managed CuratorFramework");
			this.curator.close();
		}
		if (managedJersey) {
			LOG.info("Closing managed Jersey client");
			this.client.close();
		}
	}

	/**
	 * Select a sticky instance per-client based on round-robin
	 * @param zkConnect the ZooKeeper quorum connect string
	 * @param curatorNamespace the namespace within ZK to operate
	 * @return ClientResourceFactory instance
	 */
	public  static ClientResourceFactory newStickyClientFactory(String zkConnect, String curatorNamespace) {
		// Round robin picks an instance, and StickyStrategy keeps returning that instance while it
		// stays registered.
		ProviderStrategy<ResourceDescriptor> strategy = new StickyStrategy<>(new RoundRobinStrategy<ResourceDescriptor>());
		return newClientFactory(zkConnect, curatorNamespace, strategy);
	}

	/**
	 * Select an instance per-client based on round-robin, server sure to select different one for each invocation
	 * @param zkConnect the ZooKeeper quorum connect string
	 * @param curatorNamespace the namespace within ZK to operate
	 * @return ClientResourceFactory instance
	 */
    public  static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String curatorNamespace) {
        ProviderStrategy<ResourceDescriptor> strategy = new RoundRobinStrategy<ResourceDescriptor>();
        return newClientFactory(zkConnect, curatorNamespace, strategy);
    }

    /**
	 * For specialized strategies not supported above
	 * @param zkConnect the ZooKeeper connect string
	 * @param curatorNamespace the namespace within ZK to operate
	 * @param strategy a strategy to select an instance and return a provider for it
	 * @return ClientResourceFactory instance
	 */
	public static ClientResourceFactory newClientFactory(String zkConnect, String curatorNamespace, ProviderStrategy<ResourceDescriptor> strategy) {
		// The Curator retry policy uses a 1000 ms base sleep and at most 3 retries. The client is
		// started here, and close() shuts it down since it is marked managed.
		CuratorFramework curator = ApolloCuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(1000, 3));
		curator.start();
		ObjectMapper mapper = ObjectMapperFactory.create();
		Client client = JerseyClientFactory.create(new MetricRegistry(), mapper, null);
		return new ClientResourceFactory(curator, curatorNamespace, "/services", strategy, client, true, true);
		
	}

	/**
	 * Exception when looked up service can't be connected to
	 */
	public static class ServiceNotAvailableException extends RuntimeException {
		private static final long serialVersionUID = -7678635038754743671L;
		final String serviceName;
		public ServiceNotAvailableException(String serviceName) {
			super("Service '"+serviceName+"' is not available");
			this.serviceName = serviceName;
		}
		public ServiceNotAvailableException(String serviceName, Exception e) {
			super("Service '"+serviceName+"' is not available",e);
			this.serviceName = serviceName;
		}
		public String getServiceName() {return serviceName;}
	}

	/**
	 * return an instance descriptor directly
	 * @param resourceInterface defines the resource
	 * @return the ServiceInstance
	 * @throws Exception any error
	 */
	public ServiceInstance<ResourceDescriptor> getInstance(final Class<?> resourceInterface) throws Exception {
    	return getProvider(resourceInterface).getInstance();
    }

	/**
	 * return all instance descriptors directly
	 * @param resourceInterface defines the resource
	 * @return the ServiceInstances
	 * @throws Exception any error
	 */
	public Collection<ServiceInstance<ResourceDescriptor>> getInstances(final Class<?> resourceInterface) throws Exception {
    	return getProvider(resourceInterface).getAllInstances();
    }

	/**
	 * return an provider directly
	 * @param resourceInterface defines the resource
	 * @return  the ServiceProvider
	 */
	public ServiceProvider<ResourceDescriptor>  getProvider(Class<?> resourceInterface) {
		String serviceName = getServiceName(resourceInterface);
		if ( serviceName == null ) throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");

		ServiceProvider<ResourceDescriptor> provider;

		try {
			provider = cache.getServiceProvider(serviceName, "v1",strategy);
		} catch (Exception e) {
			throw new ServiceNotAvailableException(serviceName, e);
		}
		if (provider == null) throw new ServiceNotAvailableException(serviceName);
		return provider;
	}

	/**
	 * @param resourceInterface
	 * @return the what should always be present service name on the interface
	 */
	public static String getServiceName(Class<?> resourceInterface) {
		ServiceName name = resourceInterface.getAnnotation(ServiceName.class);
		if (name == null) {
			return null;
		} else {
			return name.value();
		}
	}
}
