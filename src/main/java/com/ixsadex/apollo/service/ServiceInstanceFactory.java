/*
 * Turns a JAX-RS resource class into a Curator discovery ServiceInstance whose payload describes
 * the class's HTTP methods. create joins the servlet context path, "/v1" and the class's @Path
 * into a base URI, and checks for @ServiceName and then for @Path. It then runs Jersey
 * introspection and passes the result through createResourceWrapper and
 * createResourceMethodWrapper to build the ResourceDescriptor payload. Host and port come from the
 * injected configuration component, both for the discovery instance and for getUri.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceMethod;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;

@Singleton
public class ServiceInstanceFactory {

  private final ConfigurationComponent config;
  private final ServletContext context;

  @Inject
  public ServiceInstanceFactory(ConfigurationComponent config,
                                ServletContext context) {
    this.config = config;
    this.context = context;
  }

  public ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass) throws Exception {
    // Path templates such as {id} contain braces that URI.create rejects, so they are escaped
    // first; e.g. context "/api/apollo" with @Path("aggregator/{id}") gives
    // "/api/apollo/v1/aggregator/%7Bid%7D".
    URI baseUri = URI.create(UriBuilder.fromPath(context.getContextPath())
      .path("/v1")
      .path(resourceClass)
      .toTemplate().replace("{", "%7B").replace("}", "%7D"));

    // Decoding restores the braces, so the example becomes
    // "{scheme}://{address}:{port}/api/apollo/v1/aggregator/{id}"; Curator's UriSpec fills the
    // scheme, address and port placeholders.
    String uriSpec = "{scheme}://{address}:{port}" + URLDecoder.decode(baseUri.toString(), "UTF-8");

    ServiceName serviceNameAnnot = resourceClass.getAnnotation(ServiceName.class);
    if (serviceNameAnnot != null) {
      // Because @ServiceName is checked first, a class lacking both annotations gets the plain
      // Exception rather than the IllegalStateException.
      if (isAnnotatedResourceClass(resourceClass)) {
        String serviceName = Version.getServiceNameWithVersion(serviceNameAnnot.value());
        AbstractResource resource = IntrospectionModeller.createResource(resourceClass);
        ResourceDescriptor resourceRep = createResourceWrapper(resource, baseUri, resourceClass.getName());
        ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.builder();
        return builder.name(serviceName)
          .address(config.getAppHostname())
          .port(config.getAppPort())
          .payload(resourceRep)
          .uriSpec(new UriSpec(uriSpec))
          .build();
      } else {
        throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
      }
    } else {
      throw new Exception("Missing required @ServiceName annotation " +
        "on resource class " + resourceClass.getName());
    }
  }

  /**
   * The public URI of a resource class, e.g. "http://host:8764/api/apollo/v1/aggregator".
   */
  public String getUri(Class<?> resourceClass) {
    return UriBuilder.fromPath(context.getContextPath()).path("/v1").path(resourceClass)
      .scheme("http").host(config.getAppHostname()).port(config.getAppPort()).build().toString();
  }

  public static boolean isAnnotatedResourceClass(Class<?> rc) {
    // @Path is not an @Inherited annotation, so superclasses are not consulted, and getInterfaces
    // lists only directly implemented interfaces, not their super-interfaces.
    if (rc.isAnnotationPresent(Path.class)) {
      return true;
    } else {
      for (Class<?> i : rc.getInterfaces()) {
        if (i.isAnnotationPresent(Path.class)) {
          return true;
        }
      }
      return false;
    }
  }

  public static ResourceDescriptor createResourceWrapper(AbstractResource resource, URI baseUri, String className) throws UnsupportedEncodingException {
    List<ResourceMethodDescriptor> methods = new LinkedList<ResourceMethodDescriptor>();
    // Methods without their own @Path are listed first, then sub-resource methods; all of them
    // start from the still-encoded base URI.
    for (AbstractResourceMethod srm : resource.getResourceMethods()) {
      methods.add(createResourceMethodWrapper(srm, baseUri));
    }
    for (AbstractSubResourceMethod srm : resource.getSubResourceMethods()) {
      methods.add(createResourceMethodWrapper(srm, baseUri));
    }
    // The descriptor's URI is decoded so readers see template braces, and "/v1" matches the prefix
    // that create puts into the path.
    return new ResourceDescriptor(className, URLDecoder.decode(baseUri.toString(), "UTF-8"), "/v1", methods);
  }

  public static ResourceMethodDescriptor createResourceMethodWrapper(AbstractResourceMethod method, URI baseUri) throws UnsupportedEncodingException {
    String uri = baseUri.toString();
    if (method instanceof AbstractSubResourceMethod) {
      // Make sure the sub-resource method URI is respected when generating the
      // documentation for the method.
      uri = UriBuilder.fromUri(uri).path(((AbstractSubResourceMethod) method).getPath().getValue()).toTemplate();
    }
    // Decoding happens only after any sub-resource path is appended, so braces from both the class
    // and the method template come out readable.
    uri = URLDecoder.decode(uri, "UTF-8");
    String name = method.getMethod().getName();
    String verb = method.getHttpMethod();
    Boolean hasEntity = method.hasEntity();
    List<ResourceMethodDescriptor.ParamNameAndClass> pathParams = new ArrayList<>();
    List<ResourceMethodDescriptor.ParamNameAndClass> queryParams = new ArrayList<>();
    // Only PATH and QUERY parameters are recorded, as their annotation name plus the simple name
    // of the Java type; header, form, entity and other sources are skipped, and a null or empty
    // parameter list yields two empty lists.
    if (method.getParameters() != null && method.getParameters().size() > 0) {
      for (Parameter param : method.getParameters()) {
        if (param.getSource() == Parameter.Source.PATH) {
          pathParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getParameterClass().getSimpleName()));
        } else if (param.getSource() == Parameter.Source.QUERY) {
          queryParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getParameterClass().getSimpleName()));
        }
      }
    }
    return new ResourceMethodDescriptor(uri, name, verb, pathParams, queryParams, hasEntity);
  }
}
