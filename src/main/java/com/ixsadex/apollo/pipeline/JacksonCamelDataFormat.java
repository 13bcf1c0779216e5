package com.ixsadex.apollo.pipeline;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Camel data format writing and reading JSON with a Jackson mapper; reading always gives the class
 * given at construction.
 */
public class JacksonCamelDataFormat implements DataFormat {

  private final ObjectMapper mapper;
  private final Class<?> unmarshalType;

  public JacksonCamelDataFormat(ObjectMapper mapper, Class<?> unmarshalType) {
    this.mapper = mapper;
    this.unmarshalType = unmarshalType;
  }

  @Override
  public void marshal(Exchange exchange, Object graph, OutputStream stream) throws Exception {
    // Writes whatever the graph is. The exchange is not used.
    mapper.writeValue(stream, graph);
  }

  @Override
  public Object unmarshal(Exchange exchange, InputStream stream) throws Exception {
    // Always reads into unmarshalType. JSON of another shape fails with Jackson's exception.
    return mapper.readValue(stream, unmarshalType);
  }
}
