/*
 * Serves JSON descriptions of registered services. The GET with no path either describes this web
 * application's own resources (local=true), by reflecting over its @ServiceName singletons, or
 * walks every service name in the registry and resolves each one through getServiceInstance.
 * getServiceInstance fetches all registered instances of a name and rewrites each payload so its
 * resource and method URIs are relative to its base API URI. It then deduplicates them in a set
 * and returns one. Registry failures become 500 errors, an unknown name becomes 404, and the full
 * listing skips names that 404.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.sun.jersey.spi.resource.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource provides an endpoint that returns a list of all services that are
 * known to the resource itself
 */
@Singleton
@ServiceName(value="introspect")
@Path("/introspect")
public class IntrospectionResource extends CuratorRegisteredResource implements IntrospectionClientResource {

  private final static Logger LOG = LoggerFactory.getLogger(IntrospectionResource.class);

  /**
   * The JAX-RS-injected servlet context whose context path is the prefix for the base URI built in
   * listLocalServices.
   */
  @Context ServletContext context;
  /**
   * Its getSingletons() is the only source of classes that listLocalServices inspects.
   */
  @Context Application application;

  @Inject
  public IntrospectionResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore, ConfigurationComponent config, ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
  }

  @GET
  @Path("{service}")
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError {
    // getService may throw any Exception, and each one is reported as a 500 with Errors.General.
    Collection<ServiceInstance<ResourceDescriptor>> instances;
    try {
      instances = serviceRegistry.getService(service);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    // A name with no live instances is a 404; listServices relies on this status to skip such
    // names.
    if (instances.isEmpty()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");
    }
    
    // There may be multiple ServiceInstances published for different URI prefixes.
    // So long as API service definitions are identical, we can return one arbitrarily.
    // It is a violation of the design of the introspection service for services with
    // the same name to have different API definitions, so we warn in this case.
    Set<ResourceDescriptor> resourceDescriptors = new HashSet<ResourceDescriptor>();
    // Sanitizing before insertion means descriptors that differ only in the part of their URIs up
    // to the base API URI can collapse into one set entry; membership depends on
    // ResourceDescriptor's equals and hashCode.
    for (ServiceInstance<ResourceDescriptor> instance : instances) {
      resourceDescriptors.add(sanitizeUrl(instance.getPayload()));
    }
    if (resourceDescriptors.size() == 1) {
      // With a HashSet the element returned is whichever the iterator yields first, so in the
      // mismatch case the choice is not tied to registry order.
      return resourceDescriptors.iterator().next();
    } else {
      LOG.warn("Mismatch in ResourceDescriptor on ServiceInstance for service '" + service + "', returning the first one");
      LOG.warn(" - options are: " + resourceDescriptors);
      return resourceDescriptors.iterator().next();
    }
  }

  /**
   * Builds a new descriptor rather than changing the registry payload, passing null as the third
   * constructor argument.
   */
  private ResourceDescriptor sanitizeUrl(ResourceDescriptor descriptor) {
    return new ResourceDescriptor(descriptor.name,
        stripBaseUri(descriptor.uri, descriptor.baseApiUri),
        null,
        sanitizeUrls(descriptor.methods, descriptor.baseApiUri));
  }

  private String stripBaseUri(String uri, final String baseUri) {
    int startIndex = uri.indexOf(baseUri);
    return uri.substring(startIndex + baseUri.length());
  }

  private List<ResourceMethodDescriptor> sanitizeUrls(List<ResourceMethodDescriptor> methods, final String baseUri) {
    // Lists.transform returns a lazy view, so apply runs each time an element is read and is not
    // copied up front.
    return Lists.transform(methods, new Function<ResourceMethodDescriptor, ResourceMethodDescriptor>() {
      @Override
      public ResourceMethodDescriptor apply(ResourceMethodDescriptor input) {
        // Only the URI is rewritten; name, verb, parameters and entity flag are carried over
        // unchanged.
        return new ResourceMethodDescriptor(stripBaseUri(input.uri, baseUri), input.name, input.verb, input.pathParams, input.queryParams, input.hasEntity);
      }
    });
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError
  {
    if (local) {
      return listLocalServices();
    }

    // LinkedHashMap keeps the order in which the registry's key set yields service names.
    Map<String, ResourceDescriptor> services = new LinkedHashMap<String, ResourceDescriptor>();

    Map<String, Collection<ServiceInstance<ResourceDescriptor>>> serviceInstances;
    try {
      // This is one registry read for the names, and getServiceInstance then reads again per name,
      // so a service can vanish between the two reads.
      serviceInstances = serviceRegistry.getServices();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    for (String serviceName : serviceInstances.keySet()) {
      try {
        services.put(serviceName, getServiceInstance(serviceName));
      } catch (RESTError e) {
        // 404 might happen, if the service has since disappeared.
        if (e.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          // Any status other than 404, such as a 500 from a registry failure, aborts the whole
          // listing.
          throw e;
        }
      }
    }

    return services;
  }

  private Map<String, ResourceDescriptor> listLocalServices() throws RESTError {
    String contextPath = context.getContextPath();
    // For a context path "/app" this yields "/app/v1", which is passed to createResourceWrapper
    // for every local resource.
    URI baseUri = UriBuilder.fromPath(contextPath).path("/v1").build();

    Map<String, ResourceDescriptor> services = new LinkedHashMap<String, ResourceDescriptor>();

    // go through all the application's resources that are marked with @ServiceName; the web host
    // registers them as instances, so they are among the singletons
    for (Object singleton : application.getSingletons()) {
      // The annotation is read from the instance's runtime class, so a subclass must carry
      // @ServiceName itself.
      Class<?> aClass = singleton.getClass();
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null) {
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          // Jersey's annotation-based modeller builds the resource model (paths, methods,
          // parameters) from the class.
          AbstractResource resource = IntrospectionModeller.createResource(aClass);
          try {
            // If two classes share a @ServiceName value, the later one from getSingletons()
            // overwrites the earlier one.
            services.put(serviceName.value(),
                ServiceInstanceFactory.createResourceWrapper(resource, baseUri, aClass.getName())
            );
          } catch (UnsupportedEncodingException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }
        } else {
          // This is an unchecked exception rather than a RESTError, so it bypasses the RESTError
          // mapping used elsewhere in this class.
          throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
        }
      }
    }

    return services;
  }
}
