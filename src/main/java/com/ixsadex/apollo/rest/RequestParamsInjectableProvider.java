package com.ixsadex.apollo.rest;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Encoded;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * This is a very awkwardly implemented helper to get parameters used properly.
 *
 * Used along with RequestParams by including the RequestParams parameter in your
 * jaxrs resource, for example:
 *

 @GET
 @Produces(MediaType.APPLICATION_JSON)
 @Public
 public Collection<Collection> sync(@Context RequestParams params);

 */
@Provider
public class RequestParamsInjectableProvider extends AbstractHttpContextInjectable<RequestParams> implements InjectableProvider<Context, Type> {

  Boolean decode = true;

  @Override
  public RequestParams getValue(HttpContext c) {
    // A new RequestParams is built per request, matching the PerRequest scope below.
    RequestParams params = new RequestParams();
    params.putAll(c.getRequest().getQueryParameters(decode));
    return params;
  }

  @Override
  public ComponentScope getScope() {
    return ComponentScope.PerRequest;
  }

  @Override
  public Injectable getInjectable(ComponentContext ic, Context context, Type type) {
    // This only answers for RequestParams; returning null lets Jersey try other providers for any
    // other @Context type.
    if (type.equals(RequestParams.class)) {
      RequestParamsInjectableProvider injectable = new RequestParamsInjectableProvider();
      Annotation[] declaredAnnotations = ic.getAnnotations();
      for (Annotation an : declaredAnnotations) {
        if (an.annotationType().equals(Encoded.class)) {
          injectable.decode = false;
        }
      }
      return injectable;
    }
    return null;
  }
}
