/*
 * Builds the injector bindings for the served classes, then serves those classes through embedded
 * Jetty and Jersey. Calls must come in order: modules() feeds the injector before it is built,
 * start(injector) takes every resource and provider instance from that injector and starts Jetty,
 * and stop() halts the server. The same scanner is handed to the injector builder by CLIMain, so
 * Guice and Jersey see one set of classes. Two HK2 factories derive RequestParams and
 * AuthorizationContext from the request being handled.
 */
package com.ixsadex.apollo.service;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson1.Jackson1Feature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the program's JAX-RS resources and providers, each made by Guice, on embedded Jetty with
 * Jersey at {@code <context path>/v1/*}.
 */
class WebHost {
  private static final Logger log = LoggerFactory.getLogger(WebHost.class);

  private final ClasspathScanner scanner;
  private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
  private Server server;

  WebHost(String basePackage) {
    // @Path classes become resources and @Provider classes become providers; AutoBindSingleton is
    // scanned so the injector's auto-binding finds its classes.
    scanner = new ClasspathScanner(Collections.singleton(basePackage),
        Arrays.<Class<? extends Annotation>>asList(AutoBindSingleton.class, Path.class, Provider.class));
    // The context path comes from the installed configuration or the component's default, and it
    // is set before any servlet is added.
    context.setContextPath(ConfigurationManager.getConfigInstance().getString(ConfigurationComponent.APP_CONTEXT_PATH,
        ConfigurationComponent.DEFAULT_APP_CONTEXT_PATH));
  }

  ClasspathScanner getScanner() {
    return scanner;
  }

  /**
   * The bindings the program's classes inject beside the auto-bound ones.
   */
  List<Module> modules(final ObjectMapper mapper) {
    return Collections.<Module>singletonList(new AbstractModule() {
      @Override
      protected void configure() {
        bind(ObjectMapper.class).toInstance(mapper);
        // This is the handler's own servlet context, the one Jersey's servlet runs in once start
        // adds it.
        bind(ServletContext.class).toInstance(context.getServletContext());
        for (Class<?> c : served(Path.class)) {
          // Resources marked AutoBindSingleton are already bound by the injector's auto-binding,
          // so they are skipped here. The others become singletons, so start gets one shared
          // instance per class.
          if (!c.isAnnotationPresent(AutoBindSingleton.class)) {
            bind(c).in(Scopes.SINGLETON);
          }
        }
      }
    });
  }

  void start(Injector injector) throws Exception {
    ResourceConfig config = new ResourceConfig();
    config.register(Jackson1Feature.class);
    config.register(MultiPartFeature.class);
    // Instances rather than classes are registered, so Jersey uses the Guice-made objects with
    // their injected fields instead of constructing its own.
    for (Class<?> c : served(Path.class)) {
      config.register(injector.getInstance(c));
    }
    for (Class<?> c : served(Provider.class)) {
      if (isJaxRsProvider(c)) {
        config.register(injector.getInstance(c));
      }
    }
    // HK2, not Guice, supplies these two request-scoped values, built at most once per request
    // that injects them.
    config.register(new AbstractBinder() {
      @Override
      protected void configure() {
        bindFactory(RequestParamsFactory.class).to(RequestParams.class).in(RequestScoped.class);
        bindFactory(AuthorizationContextFactory.class).to(AuthorizationContext.class).in(RequestScoped.class);
      }
    });
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/v1/*");

    ConfigurationComponent configuration = injector.getInstance(ConfigurationComponent.class);
    server = new Server(new InetSocketAddress(configuration.getAppHostname(), configuration.getAppPort()));
    server.setHandler(context);
    server.start();
    log.info("Serving on http://" + configuration.getAppHostname() + ":" + configuration.getAppPort() + context.getContextPath() + "/v1");
  }

  void stop() throws Exception {
    // server stays null until start reaches its construction, so calling stop earlier does
    // nothing.
    if (server != null) {
      server.stop();
    }
  }

  private List<Class<?>> served(Class<? extends Annotation> annotation) {
    List<Class<?>> classes = new ArrayList<>();
    for (Class<?> c : scanner.getClasses()) {
      // Interfaces and abstract classes may carry the annotation but cannot be instantiated, so
      // they are dropped.
      if (c.isAnnotationPresent(annotation) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
        classes.add(c);
      }
    }
    return classes;
  }

  /**
   * Providers written for the older Jersey SPI stay out of this server.
   */
  private static boolean isJaxRsProvider(Class<?> c) {
    // Walks the class and its superclasses, checking only the interfaces each declares directly.
    // For example, XMLResponseMessageBodyProvider declares none itself, but its superclass
    // implements javax.ws.rs.ext.MessageBodyWriter, so it passes on the second step.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Class<?> i : k.getInterfaces()) {
        if (i.getName().startsWith("javax.ws.rs.")) {
          return true;
        }
      }
    }
    return false;
  }

  public static class RequestParamsFactory implements Factory<RequestParams> {
    private final javax.inject.Provider<ContainerRequest> request;

    @Inject
    public RequestParamsFactory(javax.inject.Provider<ContainerRequest> request) {
      this.request = request;
    }

    @Override
    public RequestParams provide() {
      // The request provider is resolved at call time, so each call sees the query parameters of
      // the request currently being handled.
      return new RequestParams(request.get().getUriInfo().getQueryParameters());
    }

    /**
     * Left empty: nothing is done when the request scope ends.
     */
    @Override
    public void dispose(RequestParams params) {
    }
  }

  public static class AuthorizationContextFactory implements Factory<AuthorizationContext> {
    private final javax.inject.Provider<ContainerRequest> request;

    @Inject
    public AuthorizationContextFactory(javax.inject.Provider<ContainerRequest> request) {
      this.request = request;
    }

    @Override
    public AuthorizationContext provide() {
      // The context reflects the request's headers as Jersey holds them when the value is first
      // injected in that request.
      return AuthorizationContext.fromHeaders(request.get().getHeaders());
    }

    /**
     * Left empty: nothing is done when the request scope ends.
     */
    @Override
    public void dispose(AuthorizationContext context) {
    }
  }
}
