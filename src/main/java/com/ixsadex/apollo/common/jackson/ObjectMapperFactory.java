package com.ixsadex.apollo.common.jackson;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

/**
 * Creates the Jackson mappers used for the REST API, the stores and the clients. Each call returns
 * a new mapper.
 */
public class ObjectMapperFactory {

  /**
   * Static use only.
   */
  private ObjectMapperFactory() {
  }

  /**
   * Unknown properties are ignored when reading (the models and Solr answers carry more than the
   * Java classes declare), dates are written as ISO-8601 strings in UTC (epoch numbers are still
   * read), and a JSON object read as a {@link MultivaluedMap} becomes a MultivaluedHashMap.
   */
  public static ObjectMapper create() {
    ObjectMapper mapper = new ObjectMapper();
    // Without this, any extra property in stored models or Solr answers fails the read.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Dates are written as ISO-8601 text in UTC; reading still accepts epoch numbers.
    mapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);

    // A mix-in with @JsonDeserialize(as = ...) (see MultivaluedMapMixin) picks the class but not its
    // constructor in Jackson 1.9, so the interface is mapped as an abstract type instead.
    SimpleModule module = new SimpleModule("apollo", Version.unknownVersion());
    // Without this mapping Jackson cannot instantiate the MultivaluedMap interface when reading.
    module.addAbstractTypeMapping(MultivaluedMap.class, MultivaluedHashMap.class);
    mapper.registerModule(module);
    // errors (RESTError) are written with their own properties, not the JVM's stack frames
    mapper.getSerializationConfig().addMixInAnnotations(Throwable.class, ThrowableMixin.class);
    return mapper;
  }

  /**
   * Registered on the serialization config only, so it changes how Throwables are written and has
   * no effect on reading.
   */
  private abstract static class ThrowableMixin {
    @JsonIgnore
    public abstract StackTraceElement[] getStackTrace();

    /**
     * The localized message duplicates the message and is left out.
     */
    @JsonIgnore
    public abstract String getLocalizedMessage();

    @JsonIgnore
    public abstract Throwable[] getSuppressed();

    // a cause is written as its text: some causes (a SolrException's NamedList) serialize without end
    @JsonSerialize(using = ToStringSerializer.class)
    public abstract Throwable getCause();
  }
}
