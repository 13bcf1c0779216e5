/*
 * Hands JAX-RS one shared Jackson ObjectMapper for every requested type, built by
 * ObjectMapperFactory and given CollectionMixin so serialized Collection models omit "features".
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

@Provider
public class ObjectMapperJaxRsProvider implements ContextResolver<ObjectMapper> {

    private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

    public ObjectMapperJaxRsProvider() {
        // The mix-in is added to the serialization config only, so reading a Collection still sees
        // "features".
        objectMapper.getSerializationConfig().addMixInAnnotations(Collection.class, CollectionMixin.class);
    }

    @Override
    public ObjectMapper getContext(final Class<?> type) {
        return objectMapper;
    }
}
