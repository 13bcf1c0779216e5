package com.ixsadex.apollo.common.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.messaging.email.SMTPConfiguration;
import com.ixsadex.apollo.messaging.log.LoggingMessageServiceConfiguration;
import com.ixsadex.apollo.messaging.slack.SlackConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles configuration of different MessageServices
 * This class is abstract and it should be extended. To ensure compatibility with Jackson:
 *  - Subclasses should ensure that there is an empty constructor that is marked with
 *    the @JsonCreator annotation.
 *  - Subclasses should use Jackson JSON annotations, e.g. JsonProperty, to make each field
 *    explicitly map to a property in the JSON.
 *  - Subclasses should use the @JsonTypeName annotation so that the specific implementation
 *    can easily be identified.
 *  - Finally, all properties should have a getter and setter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(LoggingMessageServiceConfiguration.class), @JsonSubTypes.Type(SMTPConfiguration.class),
    @JsonSubTypes.Type(SlackConfiguration.class)})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public abstract class MessageServiceConfiguration {
  private static transient Logger log = LoggerFactory.getLogger(MessageServiceConfiguration.class);

  @Annotations.SchemaProperty(title = "Service Type", description = "Identifies the type of message this configuration handles", hints = {"hidden", "readonly"})
  @Annotations.StringProperty(minLength = 1)
  protected String serviceType;

  protected final String messageType;

  protected MessageServiceConfiguration(String serviceType) {
    this.serviceType = serviceType;
    // getClass() is the runtime subclass, so its annotation is read and not this class's.
    this.messageType = getMessageTypeInfo(getClass());
  }

  @JsonProperty("serviceType")
  public String getServiceType() {
    return serviceType;
  }

  @JsonProperty("serviceType")
  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Helper function to extract the "type" of a MessageServiceConfiguration
   * @param configClass - Configuration class to check
   * @return String containing the type
   */
  public static String getMessageTypeInfo(Class<? extends MessageServiceConfiguration> configClass) {
    try {
      // Guava caches reject null values. A class without @JsonTypeName therefore raises
      // InvalidCacheLoadException, is logged as an error and is looked up again on every call.
      return cache.get(configClass);
    } catch (ExecutionException e) {
      log.error("Error getting type for MessageService class " + configClass.getCanonicalName() + ": ", e);
      return null;
    } catch (CacheLoader.InvalidCacheLoadException e) {
      log.error("Error getting type for MessageService: ", e);
      return null;
    }
  }

  /**
   * Cache used for looking up JsonTypeNames on classes
   */
  private static LoadingCache<Class<? extends MessageServiceConfiguration>, String> cache = CacheBuilder.newBuilder()
  .maximumSize(200)
  .build(
      new CacheLoader<Class<? extends MessageServiceConfiguration>, String>() {
        @Override
        public String load(Class<? extends MessageServiceConfiguration> key) throws Exception {
          JsonTypeName typeAnnotation = key.getAnnotation(JsonTypeName.class);
          if (typeAnnotation != null) {
            return typeAnnotation.value();
          } else {
            // Returning null makes cache.get throw InvalidCacheLoadException and not store an
            // entry.
            return null;
          }
        }
      }
  );

}
