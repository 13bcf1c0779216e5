package com.ixsadex.apollo.service;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;

import java.lang.reflect.Field;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice module that binds a listener to record fields as they are injected into instance.
 *
 * This supports human visible {@link com.netflix.governator.annotations.Configuration}
 * style configuration injection. When interacting with configuration, the typed value
 * should be injected as a provider {@link com.google.common.base.Supplier}.
 *
 * You should probably only inject Objects in either the underlying type or string
 * representation. Otherwise, we can't reliably get the value back again.
 * ({@link org.apache.commons.configuration.Configuration#getProperty(String)})
 */
class ConfigurationModule implements Module {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationModule.class);

  @Override
  public void configure(Binder binder) {
    // Writes go into the configuration named "hard-coded default" inside the aggregated
    // configuration, so recorded values sit at that layer rather than overriding other sources.
    final Configuration config = ((AggregatedConfiguration)ConfigurationManager.getConfigInstance()).getConfiguration("hard-coded default");

    // Matches every type, so each injected instance is scanned once its injection completes.
    binder.bindListener(Matchers.any(), new TypeListener() {
      @Override
      public <I> void hear(TypeLiteral<I> type,TypeEncounter<I> encounter) {
        encounter.register(new InjectionListener<I>() {
          @Override
          public void afterInjection(I injectee) {
            // getDeclaredFields covers only the runtime class itself; annotated fields declared in
            // superclasses are not recorded.
            for (Field field : injectee.getClass().getDeclaredFields()) {
              if (field.isAnnotationPresent(com.netflix.governator.annotations.Configuration.class)) {
                handleConfigurationField(field, injectee);
              }
            }
          }

          private void handleConfigurationField(Field field, I injectee) {
            com.netflix.governator.annotations.Configuration annotation =
              field.getAnnotation(com.netflix.governator.annotations.Configuration.class);

            String key = annotation.value();
            try {
              // The previous accessibility is restored after the read so other reflective users of
              // the same Field see it unchanged.
              boolean acc = field.isAccessible();
              field.setAccessible(true);
              Object value = field.get(injectee);
              if (!acc) field.setAccessible(false);

              // A Supplier is unwrapped so the typed value is stored; a null result leaves any
              // earlier value for the key in place.
              if (value instanceof Supplier) {
                if (((Supplier)value).get() != null) {
                  config.setProperty(key, ((Supplier)value).get());
                }
              } else {
                // Non-supplier fields are stored as they are, including null.
                config.setProperty(key, value);
              }
            } catch (IllegalAccessException e) {
              // Failure to read a field only costs its visibility in the configuration endpoint,
              // so it is logged instead of thrown.
              log.warn("Cannot access " + key + ". This is not fatal, but this configuration option won't show up in the Configuration REST endpoint. Error was: ", e);
            }
          }
        });
      }
    });

  }
}
