/*
 * Checks WhenReadyResolver, installed as a Guice listener. It runs @WhenReady methods only after
 * start, and each only once every parameter's object is ready. It posts a ReadyEvent for an object
 * once its methods ran, and a DependencyResolutionCompleteEvent after the first pass. Root is
 * ready at once, Middle's second method waits for an External that Guice never creates, and Leaf
 * waits for Middle. The chain therefore finishes only after the test posts a ReadyEvent for an
 * External.
 */
package com.ixsadex.apollo.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WhenReadyResolverTest {

  /**
   * Static and shared by every class below; a thread-safe list, because await polls it from the
   * test thread while the resolver adds to it.
   */
  static final List<String> calls = new CopyOnWriteArrayList<>();

  static class External {
  }

  static class Base {
    @WhenReady
    public void init() {
      calls.add("Base.init");
    }
  }

  /** Overrides its parent's @WhenReady method: only this one runs. */
  static class Root extends Base {
    @Override
    @WhenReady
    public void init() {
      calls.add("Root.init");
    }
  }

  static class Middle {
    @WhenReady
    public void first(Root root) {
      calls.add("Middle.first");
    }

    @WhenReady
    public void second(External external) {
      calls.add("Middle.second");
    }
  }

  static class Leaf {
    @WhenReady
    public void init(Middle middle, Root root) {
      calls.add("Leaf.init");
    }
  }

  public static class Events {
    final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void ready(ReadyEvent e) {
      // Records the ready object's simple class name, so the order of readiness can be compared as
      // a string.
      events.add(e.getReadyObject().getClass().getSimpleName());
    }

    @Subscribe
    public void complete(DependencyResolutionCompleteEvent e) {
      events.add("complete");
    }
  }

  /**
   * Waits up to 30 seconds and returns either way; a timeout shows up in the assertions that
   * follow.
   */
  private static void await(List<?> list, Object element) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    while (!list.contains(element) && System.nanoTime() < deadline) {
      Thread.sleep(10);
    }
  }

  @Test
  public void methodsRunOnceTheirParametersAreReadyAndObjectsOnceTheirMethodsRan() throws Exception {
    final EventBus bus = new EventBus();
    final WhenReadyResolver resolver = new WhenReadyResolver(bus, null);
    Events events = new Events();
    bus.register(events);
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bindListener(Matchers.any(), resolver);
        bind(Leaf.class).asEagerSingleton();
        bind(Middle.class).asEagerSingleton();
        bind(Root.class).asEagerSingleton();
      }
    });
    // The injector has already built all three singletons, yet no method ran before the resolver
    // started.
    assertTrue("nothing runs before start", calls.isEmpty());

    resolver.start();
    await(events.events, "complete");
    // Base.init is absent: only the overriding Root.init runs. Middle.first runs because Root is
    // ready.
    assertEquals("[Root.init, Middle.first]", calls.toString());
    // Middle waits for External, so it and Leaf are not ready yet
    assertEquals("[Root, complete]", events.events.toString());

    // Posting External's readiness releases Middle.second, which makes Middle ready, which in turn
    // releases Leaf.init.
    bus.post(new ReadyEvent(new External()));
    await(calls, "Leaf.init");
    await(events.events, "Leaf");
    assertEquals("[Root.init, Middle.first, Middle.second, Leaf.init]", calls.toString());
    assertEquals("[Root, complete, External, Middle, Leaf]", events.events.toString());
    resolver.shutdown();
  }
}
