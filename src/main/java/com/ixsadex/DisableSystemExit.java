/*
 * Makes System.exit throw instead of ending the JVM, while every other permission check goes to
 * whichever security manager was in place before. install wraps the current JVM-wide manager in
 * the nested manager and sets it, and uninstall puts the wrapped one back. Both hold the same
 * lock, so the field and the global manager change together. The container calls init after
 * construction, so the blocker is active as soon as the bean exists.
 */
package com.ixsadex;

import java.security.Permission;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs a SecurityManager that blocks an attempt to call System.exit().
 */
public class DisableSystemExit {

  /**
   * Named after the nested class, so the outer and nested classes log under that one category.
   */
  private static final Logger log = LoggerFactory.getLogger(DisableSystemExitSecurityManager.class);

  /**
   * Serializes install and uninstall, so two threads cannot both see a null manager and install
   * twice.
   */
  Lock lock = new ReentrantLock();
  /**
   * Null means this instance has not installed its manager or has already uninstalled it.
   */
  DisableSystemExitSecurityManager manager = null;

  @PostConstruct
  public void init() {
    install();
  }

  public void install() {
    lock.lock();
    try {
      if (manager == null) {
        // Captures the manager in place now so checks can be delegated to it and it can be
        // restored later.
        manager = new DisableSystemExitSecurityManager(System.getSecurityManager());
        System.setSecurityManager(manager);
      } else {
        log.warn("Security manager already installed; doing nothing");
      }
    } finally {
      lock.unlock();
    }
  }

  public void uninstall() {
    lock.lock();
    try {
      if (manager != null) {
        // Read before the field is cleared, since the field is the only reference to the previous
        // manager.
        SecurityManager prev = manager.getPreviousSecurityManager();
        manager = null;
        System.setSecurityManager(prev);
      }
    } finally {
      lock.unlock();
    }
  }

  public static class DisableSystemExitSecurityManager extends SecurityManager {

    private SecurityManager previousManager;

    public DisableSystemExitSecurityManager(SecurityManager previousManager) {
      this.previousManager = previousManager;
    }

    @Override
    public void checkPermission(Permission perm) {
      // Without a previous manager every permission is allowed, as it was before; only exit is
      // blocked (checkExit).
      if (previousManager != null) {
        previousManager.checkPermission(perm); // allow anything previous manager allows
      }
    }

    @Override
    public void checkExit(int status) {
      // The base check asks checkPermission for an exit permission, which here goes to the
      // previous manager, so its own refusal surfaces first.
      super.checkExit(status);
      log.error("Blocking an attempt to call System.exit()");
      throw new RuntimeException("Calling System.exit() is not allowed");
    }

    public SecurityManager getPreviousSecurityManager() {
      return previousManager;
    }
  }
}
