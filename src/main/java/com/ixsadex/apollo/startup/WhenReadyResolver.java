/*
 * Hooks into Guice as a type listener and turns injected objects, ready events and start into
 * tasks on one single-thread executor. hear finds the @WhenReady and @Subscribe methods of each
 * type. After injection, an instance is put on the event bus and its methods are queued as a
 * Waiting entry. Each ReadyEvent, including the ones this class posts, queues an addition to the
 * ready list, and a resolve pass follows every task. Tasks that arrive before start are held, then
 * run as one batch; shutdown stops the thread.
 */
package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the {@link WhenReady} methods of every object Guice injects, each once all its parameters
 * are ready, and announces an object ready once all its own {@code @WhenReady} methods ran. It also
 * puts every injected object that has {@link Subscribe} methods on the event bus.
 *
 * All resolution happens on one thread, from {@link #start()} on. The first time nothing is left
 * to run with what is ready, a {@link DependencyResolutionCompleteEvent} is posted.
 */
public class WhenReadyResolver implements TypeListener {
  private static final Logger log = LoggerFactory.getLogger(WhenReadyResolver.class);

  private final EventBus eventBus;
  private final Provider<ClientComponent> clients;
  /**
   * Kept as a field so wrap can check whether any other task is still pending.
   */
  private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
  /**
   * One thread with an unbounded queue, so tasks run one at a time in the order they were
   * submitted.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, queue,
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("when-ready-%d").build());

  // touched on the resolving thread only
  private final List<Object> ready = new ArrayList<>();
  private final List<Waiting> waiting = new ArrayList<>();
  /**
   * Client interface types already passed to announceWhenAvailable, so each one is announced once.
   */
  private final Set<Class<?>> announcedClients = new HashSet<>();
  /**
   * Set once, so the completion event is posted at most once even if more objects arrive later.
   */
  private boolean completed;

  /**
   * Tasks submitted before start; guarded, together with started, by this object's lock.
   */
  private final List<Runnable> held = new ArrayList<>();
  private boolean started;

  public WhenReadyResolver(EventBus eventBus, Provider<ClientComponent> clients) {
    this.eventBus = eventBus;
    this.clients = clients;
    eventBus.register(this);
  }

  @Override
  public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
    final List<Method> methods = new ArrayList<>();
    boolean subscriber = false;
    Set<String> seen = new HashSet<>();
    // Walks from the concrete class up to, but not including, Object, so subclass methods are seen
    // before the ones they override.
    for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // an overriding method stands for the one it overrides
        if (!seen.add(m.getName() + Arrays.toString(m.getParameterTypes())) || m.isBridge()) {
          continue;
        }
        if (m.isAnnotationPresent(WhenReady.class)) {
          m.setAccessible(true);
          methods.add(m);
        }
        subscriber |= m.isAnnotationPresent(Subscribe.class);
      }
    }
    if (methods.isEmpty() && !subscriber) {
      return;
    }
    final boolean register = subscriber;
    encounter.register(new InjectionListener<I>() {
      @Override
      public void afterInjection(final I injectee) {
        if (register) {
          // Done at once on the injecting thread rather than through the executor, so the object
          // receives events from this point on.
          eventBus.register(injectee);
        }
        if (!methods.isEmpty()) {
          submit(new Runnable() {
            @Override
            public void run() {
              // Each instance gets its own Waiting entry, which copies the method list shared by
              // all instances of the type.
              waiting.add(new Waiting(injectee, methods));
            }
          });
        }
      }
    });
  }

  @Subscribe
  public void onReady(final ReadyEvent event) {
    submit(new Runnable() {
      @Override
      public void run() {
        ready.add(event.getReadyObject());
      }
    });
  }

  /**
   * Starts resolving: what was heard or announced before runs now.
   */
  public synchronized void start() {
    started = true;
    // one task, so that resolution can't look complete before all that was held has run
    final List<Runnable> all = new ArrayList<>(held);
    held.clear();
    executor.execute(wrap(new Runnable() {
      @Override
      public void run() {
        for (Runnable r : all) {
          r.run();
        }
      }
    }));
  }

  public void shutdown() {
    executor.shutdownNow();
  }

  /**
   * Synchronized with start, so each task is either held and run in start's batch or executed
   * after it, never lost in between.
   */
  private synchronized void submit(Runnable r) {
    if (started) {
      executor.execute(wrap(r));
    } else {
      held.add(r);
    }
  }

  private Runnable wrap(final Runnable r) {
    return new Runnable() {
      @Override
      public void run() {
        r.run();
        resolve();
        // The running task has already left the queue, so an empty queue means no task is pending.
        // Guava's EventBus delivers on the posting thread, so a ReadyEvent posted by resolve has
        // already queued its onReady task, and completion waits for that task too.
        if (!completed && queue.isEmpty()) {
          completed = true;
          log.info("Dependency resolution complete; still waiting: {}", waiting);
          eventBus.post(new DependencyResolutionCompleteEvent());
        }
      }
    };
  }

  private void resolve() {
    boolean progress = true;
    while (progress) {
      progress = false;
      // Iterates over a copy because finished entries are removed from waiting inside the loop.
      for (Iterator<Waiting> it = new ArrayList<>(waiting).iterator(); it.hasNext(); ) {
        Waiting w = it.next();
        // Example: methods init(Foo) and start(Bar) with only a Foo ready. init runs and is
        // removed while start stays. Once a Bar is ready, start runs, the list empties and a
        // ReadyEvent for the object is posted.
        for (Iterator<Method> methods = w.methods.iterator(); methods.hasNext(); ) {
          Method m = methods.next();
          Object[] args = argumentsFor(m);
          if (args != null) {
            methods.remove();
            progress = true;
            invoke(w.object, m, args);
          }
        }
        if (w.methods.isEmpty()) {
          waiting.remove(w);
          eventBus.post(new ReadyEvent(w.object));
        }
      }
    }
  }

  private Object[] argumentsFor(Method m) {
    Class<?>[] types = m.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      args[i] = findReady(types[i]);
      if (args[i] == null) {
        // Only the first missing parameter is looked at; later ones are checked on a later pass,
        // once this one is ready.
        if (types[i].isInterface() && types[i].isAnnotationPresent(ServiceName.class) && announcedClients.add(types[i])) {
          // client interfaces are ready once their service is found in the registry
          clients.get().announceWhenAvailable(types[i]);
        }
        return null;
      }
    }
    return args;
  }

  private Object findReady(Class<?> type) {
    // Searches in arrival order, so when two ready objects fit the type, the earlier one is
    // passed.
    for (Object o : ready) {
      if (type.isInstance(o)) {
        return o;
      }
    }
    return null;
  }

  private void invoke(Object object, Method m, Object[] args) {
    try {
      m.invoke(object, args);
    } catch (InvocationTargetException e) {
      // A failing method is only logged. It was already removed from the list, so its object can
      // still be announced ready.
      log.error("@WhenReady method " + m + " failed", e.getCause());
    } catch (Throwable e) {
      log.error("Could not call @WhenReady method " + m, e);
    }
  }

  private static class Waiting {
    final Object object;
    final List<Method> methods;

    Waiting(Object object, List<Method> methods) {
      this.object = object;
      this.methods = new ArrayList<>(methods);
    }

    @Override
    public String toString() {
      return object.getClass().getSimpleName() + methods;
    }
  }
}
