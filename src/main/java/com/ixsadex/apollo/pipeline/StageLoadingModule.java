package com.ixsadex.apollo.pipeline;

import com.google.common.reflect.TypeToken;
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
 * Finds the classes annotated with {@link com.ixsadex.apollo.pipeline.stages.Stage} in the packages
 * to scan, keeps the concrete ones that extend the base stage class and binds each, as a singleton,
 * into a Set of that base class (e.g. Set&lt;QueryStage&lt;? extends StageConfig&gt;&gt;). The
 * config class of each stage is registered as a StageConfig type, so its "type" can be read from
 * JSON.
 */
public abstract class StageLoadingModule extends AbstractModule {

  private static final Logger LOG = LoggerFactory.getLogger(StageLoadingModule.class);

  public static final String DEFAULT_PACKAGE = "com.ixsadex.apollo.pipeline";

  protected abstract TypeLiteral<? extends Stage> getBaseStageClass();

  protected Collection<String> getPackagesToScan() {
    return Collections.singletonList(DEFAULT_PACKAGE);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void configure() {
    // This cast holds because only classes assignable to the base's raw type are added to the set
    // below.
    TypeLiteral<Stage> base = (TypeLiteral<Stage>) getBaseStageClass();
    Multibinder<Stage> stages = Multibinder.newSetBinder(binder(), base);
    // The scanner only narrows the candidates, so each class is checked again below.
    ClasspathScanner scanner = new ClasspathScanner(getPackagesToScan(),
        Collections.<Class<? extends Annotation>>singletonList(com.ixsadex.apollo.pipeline.stages.Stage.class));
    for (Class<?> clazz : scanner.getClasses()) {
      // Interfaces and abstract classes are skipped because Guice cannot construct them. A class
      // that does not extend the base would not fit the set.
      if (clazz.isAnnotationPresent(com.ixsadex.apollo.pipeline.stages.Stage.class)
          && base.getRawType().isAssignableFrom(clazz)
          && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
        LOG.debug("Binding stage " + clazz.getName() + " as " + base);
        // As a singleton, the set entry and any direct injection of the class share one instance.
        bind(clazz).in(Scopes.SINGLETON);
        stages.addBinding().to((Class<Stage>) clazz);
        // Without this, a pipeline JSON naming this stage's config "type" could not be read.
        StageConfig.registerType(getStageConfigClass(clazz));
      }
    }
  }

  /**
   * The class the stage's StageConfig type argument resolves to.
   */
  @SuppressWarnings("unchecked")
  private static Class<? extends StageConfig> getStageConfigClass(Class<?> stageClass) {
    // Index 2 is Stage's third type parameter, taken to be the config type. Reordering Stage's
    // type parameters breaks this lookup.
    return (Class<? extends StageConfig>) TypeToken.of(stageClass).resolveType(Stage.class.getTypeParameters()[2]).getRawType();
  }
}
