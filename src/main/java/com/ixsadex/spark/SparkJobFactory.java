package com.ixsadex.spark;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.Name;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Builds Spark jobs from their JSON configuration. The "type" of the configuration names the
 * {@link SparkJobBuilder}: the classes under com.ixsadex that implement it and carry {@link Name}
 * are found once, on construction, and made by the injector when used.
 */
@Singleton
public class SparkJobFactory {

  private final Injector injector;
  private final ObjectMapper mapper;
  private final Map<String, Class<?>> builders = new HashMap<>();

  @Inject
  public SparkJobFactory(Injector injector, ObjectMapper mapper) {
    this.injector = injector;
    this.mapper = mapper;
    // The scan runs once per factory, and the factory is a singleton. Builders added to the
    // classpath later are not seen.
    ClasspathScanner scanner = new ClasspathScanner(Collections.singletonList("com.ixsadex"),
        Collections.<Class<? extends Annotation>>singletonList(Name.class));
    for (Class<?> c : scanner.getClasses()) {
      // Classes that carry Name but are not builders are ignored.
      if (SparkJobBuilder.class.isAssignableFrom(c)) {
        // A builder can register several names. When two builders share a name, the one put last
        // wins.
        for (String name : c.getAnnotation(Name.class).value()) {
          builders.put(name, c);
        }
      }
    }
  }

  /**
   * @throws IllegalArgumentException if no builder has the configuration's type or the
   *                                  configuration does not fit the builder's config class
   */
  @SuppressWarnings("unchecked")
  public SparkJob<?, ?> buildSparkJob(ObjectNode config) {
    JsonNode type = config.get("type");
    // A missing or non-text "type" yields a null name, which no builder has.
    Class<?> builderClass = type == null ? null : builders.get(type.getTextValue());
    if (builderClass == null) {
      throw new IllegalArgumentException("No Spark job of type " + type + "; known types: " + builders.keySet());
    }
    // The injector makes the builder on each call, with its dependencies injected.
    SparkJobBuilder<SparkJobConfig> builder = (SparkJobBuilder<SparkJobConfig>) injector.getInstance(builderClass);
    try {
      // The config is read into the builder's own config class. A mismatch throws IOException.
      return builder.buildSparkJob(mapper.readValue(config, builder.getConfigClass()));
    } catch (IOException e) {
      // The type is printed as a JSON node, so it appears quoted, e.g. Invalid "x" job
      // configuration.
      throw new IllegalArgumentException("Invalid " + type + " job configuration: " + e.getMessage(), e);
    }
  }
}
