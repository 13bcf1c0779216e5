/*
 * Turns calls on a JAX-RS annotated interface, made through a java.lang.reflect.Proxy, into HTTP
 * requests sent with a JAX-RS Client. For each call, invoke reads the method and parameter
 * annotations to gather path, query and header values plus at most one unannotated body argument.
 * It then resolves a service instance, builds the URI and sends the request. The response headers
 * are copied into headersOut, and the body is handed to getDeserializedEntity, which either
 * returns the typed result or throws a RESTError. The headersOut map and, in provider mode, the
 * service field are overwritten on every call.
 */
package com.ixsadex.apollo.client;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermissionSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not safe for concurrent calls, because each invoke rewrites the shared headersOut map and may
 * replace the service field.
 */
@NotThreadSafe
public class ClientResourceProxy implements InvocationHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ClientResourceProxy.class);

  private final Client client;
  /**
   * Copied into every request before any per-call headers, so parameter headers are added after
   * these values.
   */
  private final MultivaluedMap<String,String> headersIn;
  /**
   * Cleared and refilled from the response headers after each call, so callers must read it before
   * making the next call.
   */
  private final MultivaluedMap<String,String> headersOut;
  /**
   * Queried on every invoke for a fresh instance; it is null when the proxy was built around a
   * fixed instance.
   */
  private final ServiceProvider<ResourceDescriptor> provider;
  private final String serviceName;
  /**
   * Not final because provider mode replaces it on each call; getService returns whichever
   * instance was used last.
   */
  private ServiceInstance<ResourceDescriptor> service;

  /**
   * Provider mode: service stays null until the first invoke picks an instance.
   */
  public ClientResourceProxy(Client client,
                             MultivaluedMap<String, String> headersIn,
                             MultivaluedMap<String, String> headersOut, ServiceProvider<ResourceDescriptor> provider, String serviceName) {
    this.client = client;
    this.headersIn = headersIn;
    this.headersOut = headersOut;
    this.provider = provider;
    this.serviceName = serviceName;
    this.service = null;
  }


  /**
   * Fixed-instance mode: every call goes to this one instance, and no provider lookup happens.
   */
  public ClientResourceProxy(Client client,
                             MultivaluedMap<String, String> headersIn,
                             MultivaluedMap<String, String> headersOut, ServiceInstance<ResourceDescriptor> service) {
    this.client = client;
    this.headersIn = headersIn;
    this.headersOut = headersOut;
    this.service = service;
    this.serviceName = null;
    this.provider = null;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // The first interface of the proxy class supplies the class-level Produces and Consumes
    // fallbacks used further down.
    Class<?> proxyIfc = proxy.getClass().getInterfaces()[0];
    // HttpMethod usually sits on annotation types such as GET rather than on the method itself, so
    // a direct lookup often fails and the loop below checks the type of each method annotation.
    String httpMethod = getHttpMethodName(method);
    if (httpMethod == null) {
      // check for annos above the method; look for the @HttpMethod annotation there
      for (Annotation ann : method.getAnnotations()) {
        httpMethod = getHttpMethodName(ann.annotationType());
        if (httpMethod != null) {
          break;
        }
      }
    }

    // Works on a copy so that per-call additions never leak into headersIn.
    MultivaluedMap<String, String> headers = new MultivaluedHashMap<String, String>();
    headers.putAll(headersIn);

    Map<String, Object> pathParams = new HashMap<String, Object>();
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap();
    Annotation[][] paramAnns = method.getParameterAnnotations();
    Object foundEntity = null;
    Type entityType = null;
    String contentTypeAsParam = null;
    // A parameter with no annotations is treated as the request body; if several are unannotated,
    // the last one wins.
    for (int i = 0; i < paramAnns.length; i++) {
      Map<Class,Annotation> anns = new HashMap<Class, Annotation>();
      for (Annotation ann : paramAnns[i])
        anns.put(ann.annotationType(), ann);
      Object value = args[i];
      Annotation paramAnn;
      if (anns.isEmpty()) {
        entityType = method.getGenericParameterTypes()[i];
        foundEntity = value;
      } else {
        Annotation defaultAnn;
        // DefaultValue applies only to a null argument, and its string replaces it; a null
        // argument with no default is dropped entirely.
        if (value == null && (defaultAnn = anns.get(DefaultValue.class)) != null)
          value = ((DefaultValue) defaultAnn).value();
        if (value != null) {
          // When several annotations are present, they are checked in order: PathParam,
          // QueryParam, HeaderParam, then Context.
          if ((paramAnn = anns.get(PathParam.class)) != null) {
            pathParams.put(((PathParam) paramAnn).value(), value);
          } else if ((paramAnn = anns.get(QueryParam.class)) != null) {
            // A collection expands to a repeated key, e.g. tags=[a,b] becomes tags=a&tags=b.
            if (value instanceof Collection) {
              for (Object item : (Collection) value) {
                queryParams.add(((QueryParam) paramAnn).value(), item.toString());
              }
            } else {
              queryParams.add(((QueryParam) paramAnn).value(), value.toString());
            }
          } else if ((paramAnn = anns.get(HeaderParam.class)) != null) {
            if (value != null)
              headers.add(((HeaderParam) paramAnn).value(), value.toString());

            // A Content-Type header passed as a parameter later overrides the Consumes media type
            // for the body.
            if (((HeaderParam) paramAnn).value().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
              contentTypeAsParam = value.toString();
            }
          } else if (anns.containsKey(Context.class)) {
            // custom processing for @Context provided values
            if (value.getClass().equals(RequestParams.class)) {
              RequestParams rp = (RequestParams)value;
              queryParams.putAll(rp);
            } else if (value instanceof javax.ws.rs.core.HttpHeaders) {
              // forward the inbound request headers
              javax.ws.rs.core.HttpHeaders inBoundHeaders = (javax.ws.rs.core.HttpHeaders) value;
              // putAll replaces whole value lists, so forwarded headers overwrite any same-named
              // header added by an earlier parameter.
              headers.putAll(inBoundHeaders.getRequestHeaders());
            } else if (value.getClass().equals(AuthorizationContext.class)) {
              // pass the subject's permissions along as a header
              AuthorizationContext authorizationContext = (AuthorizationContext)value;
              // putSingle replaces any earlier value under this header name.
              headers.putSingle("fusion-auth-permissions", GlobPermissionSerializer.writeToString(authorizationContext.getSubject().getPermissions()));
            } else {
              LOG.debug("Ignoring unknown @Context param: "+value.getClass());
            }
          }
        }
      }
    }

    // In provider mode, a null instance or any exception from the provider surfaces as
    // ServiceNotAvailableException.
    if (provider != null) {
      try {
        service = provider.getInstance();
        if (service == null) {
          throw new ClientResourceFactory.ServiceNotAvailableException(serviceName);
        }
      } catch (Exception e) {
        throw new ClientResourceFactory.ServiceNotAvailableException(serviceName, e);
      }
    } else if (service == null) {
      throw new IllegalArgumentException(serviceName + " service is null. This is an initialization problem.");
    }

    String uri = service.buildUriSpec(pathParams);
    UriBuilder builder = UriBuilder.fromUri(uri);
    Path methodPath = method.getAnnotation(Path.class);
    if (methodPath != null) {
      builder.path(method);
    }
    uri = builder.buildFromMap(pathParams).toString();

    LOG.debug("Final URI for resource proxy request: {}", uri);

    // Query parameters are added as already-encoded text after the URI is built, so UriBuilder
    // never re-encodes them.
    uri = addQueryParams(queryParams, uri);

    LOG.debug("Final URI with query params for resource proxy request: {}", uri);

    WebTarget target = client.target(uri);
    Invocation.Builder requestBuilder = target.request();
    // Each value is added separately, so a multi-valued header goes out once per value.
    for (String name : headers.keySet()) {
      for (Object value : headers.get(name))
        requestBuilder = requestBuilder.header(name, value);
    }

    // The method-level annotation wins over the interface's, and only its first media type is used
    // as Accept.
    Produces produces = method.getAnnotation(Produces.class);
    if (produces == null)
      produces = proxyIfc.getAnnotation(Produces.class);
    if (produces != null && produces.value().length > 0)
      requestBuilder.accept(produces.value()[0]);

    Optional<Entity> entity;
    if (foundEntity != null) {
      Consumes consumes = method.getAnnotation(Consumes.class);
      if (consumes == null)
        consumes = proxyIfc.getAnnotation(Consumes.class);

      String contentType = null;
      if (consumes != null && consumes.value().length > 0)
        contentType = consumes.value()[0];

      if (contentTypeAsParam != null)
        contentType = contentTypeAsParam;

      // A body needs a content type, taken from Consumes or a Content-Type header parameter;
      // without either, the call fails before anything is sent.
      if (contentType == null)
        throw new IllegalStateException("Could not determine content type of entity, cannot construct request");

      // GenericEntity keeps type arguments such as List<Foo>, so a message body writer can be
      // chosen for the full generic type.
      if (entityType instanceof ParameterizedType) {
        entity = Optional.<Entity>of(Entity.entity(new GenericEntity(foundEntity, entityType), contentType));
      } else {
        entity = Optional.<Entity>of(Entity.entity(foundEntity, contentType));
      }
    } else {
      entity = Optional.absent();
    }

    GenericType responseGenericType = new javax.ws.rs.core.GenericType(method.getGenericReturnType());
    Response resp;
    if (entity.isPresent()) {
      resp = requestBuilder.method(httpMethod, entity.get());
    } else {
      resp = requestBuilder.method(httpMethod);
    }

    // This runs only after a response arrives; if sending throws, headersOut still holds the
    // previous call's headers.
    headersOut.clear();
    headersOut.putAll(resp.getStringHeaders());

    // getDeserializedEntity always closes the response.
    return getDeserializedEntity(responseGenericType, resp);
  }

  /**
   * Joins every key/value pair with URLEncoder's UTF-8 form encoding and appends the result after
   * '?'. For example, q=[a b] and n=[1] give uri?q=a+b&n=1, in map iteration order. The uri is
   * assumed to carry no query already, and it is returned unchanged when there are no values.
   */
  public static String addQueryParams(MultivaluedMap<String, String> queryParams, String uri) throws UnsupportedEncodingException {
    StringBuilder queryString = new StringBuilder();
    for (Map.Entry<String,List<String>> param : queryParams.entrySet()) {
      for (String value : param.getValue()) {
        if (queryString.length() > 0)
          queryString.append("&");

        queryString.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                .append("=").append(URLEncoder.encode(value, "UTF-8"));
      }
    }

    if (queryString.length() > 0)
      uri += "?"+queryString.toString(); // we encoded already manually above

    return uri;
  }

  public static Object getDeserializedEntity(GenericType responseGenericType, Response resp) throws RESTError, IOException {
    try {
      int statusCode = resp.getStatus();
      Response.StatusType status = StatusHelper.fromStatusCode(statusCode);
      Response.Status.Family family = StatusHelper.getFamily(statusCode);

      // A 204 is treated as bodiless even if hasEntity reports content.
      if (resp.hasEntity() && status != Response.Status.NO_CONTENT) {
        // Buffering lets the body be read a second time as a String after a failed RESTError read.
        resp.bufferEntity();
        if (family.equals(Response.Status.Family.SUCCESSFUL)) {
          // successful response, deserialize into the return type
          return resp.readEntity(responseGenericType);
        } else {
          // error ... try to get entity as RESTError
          try {
            RESTError error = resp.readEntity(RESTError.class);
            // The next catch rethrows it as is, so a decoded error reaches the caller unwrapped.
            throw error;
          } catch (RESTError error) {
            throw error;
          } catch (Exception e) {
            // Any other failure while decoding the error body is reported as a JsonMapping
            // RESTError that carries the raw body text.
            String responseAsString = resp.readEntity(String.class);
            throw new RESTError(status, Errors.JsonMapping,
                    "Could not deserialize error entity into RESTError: "
                            + responseAsString, e);
          }
        }
      } else {
        // With no body, a 2xx status returns null and any other status becomes an Unknown
        // RESTError.
        if (status.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          // No entity, just return null and assume the response
          // didn't have a body to deserialize
          return null;
        } else {
          // If the family is not successful, throw the RESTError with no exception
          throw new RESTError(status, Errors.Unknown, "Got a non-successful status code (" + status + "), but no error");
        }
      }
    } finally {
      resp.close();
    }
  }


  /**
   * Returns the HttpMethod value on the element, e.g. "GET" for the GET annotation type, or null
   * when absent.
   */
  private static String getHttpMethodName(AnnotatedElement element) {
    final HttpMethod httpMethodAnn = element.getAnnotation(HttpMethod.class);
    return (httpMethodAnn == null) ? null : httpMethodAnn.value();
  }

  public ServiceInstance<ResourceDescriptor> getService() {
    return service;
  }

  /**
   * Gives the base URI spec only for proxies backed by this handler; any other object yields
   * "(unknown)".
   */
  public static String getUrlFromProxyInstance(Object service) {
    if (Proxy.isProxyClass(service.getClass())) {
      InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
      if (invocationHandler instanceof ClientResourceProxy) {
        return ((ClientResourceProxy)invocationHandler).getService().buildUriSpec();
      }
    }

    return "(unknown)";
  }

}
