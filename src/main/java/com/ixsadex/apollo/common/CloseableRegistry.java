/*
 * Keeps one process-wide list of Closeable resources so they can be shut down together. Callers
 * register resources while running, and closeAll then sets the closing flag and closes each one in
 * registration order under the same lock. Because of that lock, no registration can slip in
 * mid-shutdown, and any later one throws. Each close runs on a small daemon pool with a timeout,
 * so one hung resource cannot stall the rest. reset clears both the list and the flag so that
 * registration works again.
 */
package com.ixsadex.apollo.common;

import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableRegistry {

  private static final Logger log = LoggerFactory.getLogger(CloseableRegistry.class);

  /** Guarded by registerLock */
  public static final List<Closeable> closeables = new ArrayList<>();

  /**
   * Eight daemon threads run the timed close calls; since they are daemons, a close that is stuck
   * past its timeout does not keep the JVM from exiting.
   */
  private static SimpleTimeLimiter timeLimiter = new SimpleTimeLimiter(
          Executors.newFixedThreadPool(8, new ThreadFactoryBuilder().setDaemon(true).
                  setNameFormat("timed-closing-thread-%d").build()));

  public static volatile boolean closing = false;
  public static final Lock registerLock = new ReentrantLock();

  public static void register(Closeable c) {
    registerLock.lock();
    try {
      if (closing) {
        throw new IllegalStateException("Shutting down; cannot register a new closeable object. " +
          "See earlier errors for details.");
      }
      log.info("Registering a new closeable: " + c.toString());
      closeables.add(c);
    } finally {
      registerLock.unlock();
    }
  }

  /** Closes every registered closeable, each with a 30 second timeout, and refuses further registrations */
  public static void closeAll() {
    registerLock.lock();
    try {
      closing = true;
      // The list is not cleared here, so a second closeAll closes the same objects again.
      for (Closeable closeable : closeables) {
        try {
          log.info("Closing " + closeable);
          try {
            close(closeable, 30, TimeUnit.SECONDS);
          } catch (Exception e) {
            log.error("Error closing " + closeable.toString() + "; resources may not be cleaned up", e);
          }
        } catch (Exception e) {
          log.warn("Error closing " + closeable + ": ", e);
        }
      }
      log.info("Finished closing");
    } finally {
      registerLock.unlock();
    }
  }

  /** Reset all state for a clean run */
  public static void reset() {
    registerLock.lock();
    try {
      closing = false;
      closeables.clear();
    } finally {
      registerLock.unlock();
    }
  }


  /**
   * Returns true for null, or when close finishes in time even if it threw an IOException, which
   * is only logged. Returns false on timeout or any other failure. The final true lets the time
   * limiter interrupt the closing thread once the timeout passes.
   */
  public static boolean close(final Closeable closeable, long timeout, TimeUnit timeUnit) {
    try {
      if (closeable == null) {
        return true;
      }
      return timeLimiter.callWithTimeout(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          try {
            closeable.close();
          } catch (IOException e) {
            log.warn("Error while closing "+closeable.getClass().getSimpleName()+": "+e.getMessage());
          }
          return true;
        }
      }, timeout, timeUnit, true);

    } catch (Exception e) {
      log.error("Error while closing " + closeable + ": "+e.toString());
      return false;
    }
  }



}
