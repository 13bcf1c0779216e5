package com.ixsadex.apollo.service;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.matcher.Matchers;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.startup.WhenReadyResolver;
import com.ixsadex.spark.CLIUtils;
import com.ixsadex.spark.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.SparkClient;
import com.ixsadex.spark.SparkClientProxy;
import com.ixsadex.spark.SparkMasterComponent;
import com.ixsadex.spark.SparkWorkerComponent;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.configuration.PropertiesConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.guice.LifecycleInjectorBuilder;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.configuration.ConfigurationConverter;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and starts the injector of a process: Governator's lifecycle (@PostConstruct, @PreDestroy,
 * @Configuration fields), one event bus, the @WhenReady resolution and the configuration module.
 * {@link #main(String[])} is the program's start: it scans com.ixsadex.apollo, runs the Spark master
 * and worker, and serves the REST resources.
 */
public class CLIMain {
  private static final Logger log = LoggerFactory.getLogger(CLIMain.class);

  public static final String BASE_PACKAGE = "com.ixsadex.apollo";

  protected final Injector injector;
  private final EventBus eventBus = new EventBus();
  private final WhenReadyResolver resolver;
  private final LifecycleManager lifecycleManager;
  private final CountDownLatch closed = new CountDownLatch(1);

  public CLIMain(List<? extends Module> modules) throws Exception {
    this(modules, null);
  }

  protected CLIMain(List<? extends Module> modules, ClasspathScanner scanner) throws Exception {
    // Copied so the configuration and event-bus modules can be appended even when the caller's
    // list is fixed-size or typed more narrowly.
    final List<Module> all = new ArrayList<>(modules);
    all.add(new ConfigurationModule());
    all.add(new AbstractModule() {
      @Override
      protected void configure() {
        bind(EventBus.class).toInstance(eventBus);
        bind(MetricRegistry.class).in(Scopes.SINGLETON);
        // Runs only when the injector is built, after resolver has been assigned below, so the
        // listener is never null here.
        bindListener(Matchers.any(), resolver);
      }
    });
    // resolver needs the ClientComponent of the injector it listens to, built lazily
    final Injector[] built = new Injector[1];
    resolver = new WhenReadyResolver(eventBus, new com.google.inject.Provider<ClientComponent>() {
      @Override
      public ClientComponent get() {
        // Valid only once the injector has been stored; a call before that throws
        // NullPointerException. This is why resolver.start() comes last.
        return built[0].getInstance(ClientComponent.class);
      }
    });

    LifecycleInjectorBuilder builder = LifecycleInjector.builder()
        .withBootstrapModule(new BootstrapModule() {
          @Override
          public void configure(BootstrapBinder binder) {
            // @Configuration fields take their values from the installed configuration
            binder.bindConfigurationProvider().toInstance(new PropertiesConfigurationProvider(
                ConfigurationConverter.getProperties(ConfigurationManager.getConfigInstance())));
          }
        })
        .withModules(all);
    if (scanner != null) {
      builder.usingClasspathScanner(scanner);
    }
    injector = builder.build().createInjector();
    // Must be set before resolver.start(), which may ask the provider for the ClientComponent.
    built[0] = injector;
    lifecycleManager = injector.getInstance(LifecycleManager.class);
    lifecycleManager.start();
    // Registered after the lifecycle has started, so a ShutdownEvent posted during startup does
    // not reach onShutdown.
    eventBus.register(this);
    resolver.start();
  }

  public Injector getInjector() {
    return injector;
  }

  /**
   * Posted on the event bus to stop the process.
   */
  public static class ShutdownEvent {
    private final String reason;

    public ShutdownEvent(String reason) {
      this.reason = reason;
    }

    public String getReason() {
      return reason;
    }
  }

  @Subscribe
  public void onShutdown(ShutdownEvent event) {
    log.info("Shutting down: " + event.getReason());
    close();
  }

  /**
   * Runs its body at most once: the latch count is 1 before and 0 after, so a second call from the
   * hook or the bus does nothing.
   */
  public synchronized void close() {
    if (closed.getCount() > 0) {
      resolver.shutdown();
      lifecycleManager.close();
      closed.countDown();
    }
  }

  /**
   * Blocks until close() has finished once; returns at once if it already has.
   */
  public void awaitClose() throws InterruptedException {
    closed.await();
  }

  /**
   * The program's start: reads the arguments into the configuration, builds the injector with every
   * auto-bound class of com.ixsadex.apollo and serves the REST resources until shut down.
   */
  public static void main(String[] args) throws Exception {
    CLIUtils.readCommandlineArgs(args);
    final WebHost host = new WebHost(BASE_PACKAGE);
    final List<Module> modules = new ArrayList<>(host.modules(ObjectMapperFactory.create()));
    // the Spark master and worker run in the program; its Spark jobs go to the driver JVM
    modules.add(new AbstractModule() {
      @Override
      protected void configure() {
        bind(DefaultSparkClusterRegistrar.class).asEagerSingleton();
        bind(SparkMasterComponent.class).asEagerSingleton();
        bind(SparkWorkerComponent.class).asEagerSingleton();
        bind(SparkClient.class).to(SparkClientProxy.class);
      }
    });
    final CLIMain main = new CLIMain(modules, host.getScanner());
    // The resources are taken from the injector, so the web host can start only after the injector
    // exists.
    host.start(main.getInjector());
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        // Guava's EventBus delivers on the posting thread, so close() runs inside this hook.
        main.eventBus.post(new ShutdownEvent("JVM shutdown"));
      }
    });
    main.awaitClose();
    // Jetty stops only after the lifecycle has been closed.
    host.stop();
  }
}
