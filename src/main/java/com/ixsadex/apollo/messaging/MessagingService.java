/*
 * Keeps one live MessageService per configuration type, each built by the MessageServiceBuilder
 * registered for that type. The constructor indexes every injected builder by each type it
 * supports. whenReady then opens the "/messaging" item store, rebuilds each stored configuration,
 * and adds a default logging service when no stored "log" configuration exists. addService checks
 * a configuration against a schema generated from its builder's config class, builds the service,
 * swaps it into servicesMap through putService, and can persist the configuration under its type.
 * whenReady has to run before any storing addService call, because itemStore is only assigned
 * there.
 */
package com.ixsadex.apollo.messaging;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.messaging.log.LoggingMessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.resources.MessageConfiguration;
import com.ixsadex.apollo.resources.MessagingResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceInstance;
import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class MessagingService extends AbstractService {

  public static final String MESSAGING_CREATOR_TYPE = "messaging";

  private final MessageConfiguration msgConfig;
  /**
   * Keyed by configuration type, so a type has at most one live service; putService replaces and
   * shuts down the previous holder.
   */
  private final Map<String, MessageService> servicesMap = new HashMap<>();
  /**
   * Type-to-builder index fixed at construction; a builder that supports several types appears
   * under each of them.
   */
  private final Map<String, MessageServiceBuilder> builderMap;
  private final MetricRegistry metricRegistry;
  private final ObjectMapper mapper;
  private final SchemaValidator schemaValidator;
  /**
   * Assigned only in whenReady, so this and itemStore are null until then.
   */
  private SchedulerClientResource scheduler;
  private ItemStore<MessageServiceConfiguration> itemStore;

  @Inject
  public MessagingService(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore, ConfigurationComponent config, ServiceInstanceFactory serviceFactory, Set<MessageServiceBuilder> builders, MessageConfiguration msgConfig, MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
    this.msgConfig = msgConfig;
    this.metricRegistry = metricRegistry;
    this.mapper = mapper;
    Map<String, MessageServiceBuilder> tmpBuilderMap = new HashMap<>();
    // A type claimed by two builders aborts construction; for example, a second builder that also
    // returns "log" throws here and the singleton is never created.
    for (MessageServiceBuilder builder : builders) {
      Set<String> types = builder.getSupportedTypes();
      for (String type : types) {
        if (tmpBuilderMap.containsKey(type) == true) {
          throw new Exception("Only one service per type is currently allowed in the MessageService: type: " + type);
        }
        tmpBuilderMap.put(type, builder);
      }
    }
    // Frozen copy, so the map handed out by getBuilderMap cannot be altered by callers.
    this.builderMap = ImmutableMap.copyOf(tmpBuilderMap);

    schemaValidator = new SchemaValidator(mapper);
  }

  @WhenReady
  public void whenReady(SchedulerClientResource sched, CuratorComponent curatorComponent) throws MessageException, RESTError {
    this.scheduler = sched;
    // Configurations are stored as JSON under "/messaging", one item per service type, because
    // addService uses the type as the item id.
    this.itemStore = new ItemStore<>(curatorComponent, metricRegistry, "/messaging", ItemReaders.newJacksonReader(mapper, MessageServiceConfiguration.class), ItemWriters.<MessageServiceConfiguration>newJacksonWriter(mapper, MessageServiceConfiguration.class));
    this.itemStore.init(curatorComponent);


    List<String> itemIds = itemStore.listItems();
    boolean logServiceCreated = false;
    // A null or empty listing skips loading and goes straight to the default logging service
    // below.
    if (itemIds != null && itemIds.isEmpty() == false) {
      log.info("Loading {} Message Services from storage", itemIds.size());
      for (String itemId : itemIds) {
        ItemReadStore.ItemAndVersion<MessageServiceConfiguration> item = itemStore.getItem(itemId);
        MessageServiceConfiguration config = item.get();
        // store is false because these configurations came from the store, so writing them back is
        // not needed.
        addService(config, false);

        if (config.getServiceType().equals("log")) {
          logServiceCreated = true;
        }
      }
    }
    // The one-argument addService stores this default configuration, so the next startup loads it
    // from storage instead of creating it again.
    if (logServiceCreated == false) {
      addService(new LoggingMessageServiceConfiguration());
    }
  }


  @Override
  @PreDestroy
  public void shutdown() throws Exception {
    for (MessageService service : servicesMap.values()) {
      service.shutdown();
    }
    super.shutdown();
  }

  /**
   * Registers a single MessagingResource instance for service discovery.
   */
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(serviceFactory.create(MessagingResource.class));
  }

  /**
   * Public entry point that always persists the configuration after the service is added.
   */
  public synchronized void addService(MessageServiceConfiguration config) throws MessageException, RESTError {
    addService(config, true);
  }

  /**
   * Puts the service under the type; the service it replaces is shut down.
   */
  public void putService(String serviceType, MessageService service) {
    // HashMap.put returns the displaced service; the identity check keeps a re-put of the same
    // instance from shutting that instance down.
    MessageService previous = servicesMap.put(serviceType, service);
    if (previous != null && previous != service) {
      try {
        previous.shutdown();
      } catch (Exception e) {
        // The failure is logged rather than thrown, so the new service stays registered even if
        // the old one will not stop.
        log.warn("Unable to shut down replaced MessageService for config type: {}", serviceType, e);
      }
    }
  }

  /**
   * The checks run in this order: null configuration, schema lookup, validation, builder, then the
   * built service's own type list. The service is put into servicesMap before the configuration is
   * stored, so a store failure leaves it live but unsaved.
   */
  public synchronized void addService(MessageServiceConfiguration config, boolean store) throws MessageException, RESTError {
    if (config != null) {
      String serviceType = config.getServiceType();
      // A type with no registered builder has no schema, so an unknown type fails here with the
      // schema message.
      ObjectType schema = getMessageServiceSchema(serviceType);
      if (schema != null) {
        ValidationResult validation = schemaValidator.validate(config, schema);
        if (validation.isValid() == true) {

          MessageServiceBuilder blder = builderMap.get(serviceType);
          if (blder != null) {
            MessageService service = blder.build(config);
            // The built service must itself claim the requested type; otherwise nothing is
            // replaced and an exception is thrown.
            if (service != null && service.getSupportedTypes().contains(serviceType)) {
              log.info("Adding {} MessageService for config type: {}", service.getServiceName(), serviceType);
              putService(serviceType, service);
              if (store == true) {
                itemStore.putItem(serviceType, config);
              }
            } else {
              throw new MessageException("Unable to create the MessageService for the given configuration of type: " + serviceType);
            }
          } else {
            throw new MessageException("Unable to find an appropriate builder for the MessageService of type: " + serviceType);
          }
        } else {
          // Validation errors reach the caller as a RESTValidationError carrying the individual
          // errors.
          throw new RESTValidationError(validation.getErrors());
        }
      } else {
        throw new MessageException("Can not find a schema for the configuration of type: " + serviceType);
      }
    } else {
      throw new MessageException("Configuration must not be null");
    }
  }

  /**
   * Returns null when no builder handles the type; otherwise the schema is generated anew from the
   * builder's config class on every call.
   */
  public ObjectType getMessageServiceSchema(String messageType) throws RESTError {
    MessageServiceBuilder bldr = builderMap.get(messageType);
    ObjectType result = null;
    if (bldr != null) {
      result = SchemaGenerator.processObject(bldr.getConfigClass());
    }
    return result;
  }

  public Map<String, MessageServiceBuilder> getBuilderMap() {
    return builderMap;
  }

  public ItemStore<MessageServiceConfiguration> getItemStore() {
    return itemStore;
  }

  /**
   * Returns the live map itself, not a copy.
   */
  public Map<String, MessageService> getServicesMap() {
    return servicesMap;
  }

  public SchedulerClientResource getScheduler() {
    return scheduler;
  }
}
