package com.ixsadex.apollo.service;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the concrete classes of {@link CLIMain#BASE_PACKAGE} that carry one of the annotations to
 * scan for and extend the base class, and binds each, as a singleton, into a Set of the base class.
 * It works without Governator too. A class that Governator also auto-binds into the same Set
 * resolves to the same singleton, and the Set permits that duplicate.
 */
public abstract class AutoLoadingModule extends AbstractModule {

  private static final Logger LOG = LoggerFactory.getLogger(AutoLoadingModule.class);

  protected abstract Collection<Class<? extends Annotation>> getAnnotationsToScanFor();

  protected abstract TypeLiteral<?> getBaseClass();

  @Override
  @SuppressWarnings("unchecked")
  protected void configure() {
    // Unchecked cast so one Multibinder<Object> can serve whatever base type the subclass names.
    TypeLiteral<Object> base = (TypeLiteral<Object>) getBaseClass();
    // Duplicates are permitted so a class that Governator also binds into this Set does not make
    // the injector fail.
    Multibinder<Object> set = Multibinder.newSetBinder(binder(), base).permitDuplicates();
    ClasspathScanner scanner = new ClasspathScanner(Collections.singletonList(CLIMain.BASE_PACKAGE),
        getAnnotationsToScanFor());
    for (Class<?> clazz : scanner.getClasses()) {
      // Only concrete subtypes of the base are bound; interfaces and abstract classes cannot be
      // instantiated.
      if (base.getRawType().isAssignableFrom(clazz) && !clazz.isInterface()
          && !Modifier.isAbstract(clazz.getModifiers())) {
        LOG.debug("Binding " + clazz.getName() + " as " + base);
        // The class itself is bound as a singleton, so the Set entry and direct injections share
        // one instance.
        bind(clazz).in(Scopes.SINGLETON);
        set.addBinding().to((Class<Object>) clazz);
      }
    }
  }
}
