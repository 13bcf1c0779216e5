/*
 * Converts aggregation contexts to and from opaque string tokens using one shared mapper. getToken
 * writes the context as JSON bytes and then Base64-encodes them, and getContext reverses both
 * steps.
 */
package com.ixsadex.apollo.service.report.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class TokenSerializer {

	private final ObjectMapper mapper = new ObjectMapper();

	@Inject
	public TokenSerializer() {
	}

	public String getToken(AggregationContext context) throws JsonGenerationException, JsonMappingException, IOException {
		final byte[] bytes = mapper.writeValueAsBytes(context);
		return Base64.encodeBase64String(bytes);
	}

	public AggregationContext getContext(String token) throws JsonParseException, JsonMappingException, IOException {

		// Checking for Base64 first means a malformed token is reported as
		// IllegalArgumentException rather than as a JSON parse error.
		if (!Base64.isBase64(token)) {
			throw new IllegalArgumentException("Not base64 encoded");
		}

		byte[] bytes = Base64.decodeBase64(token);
		return mapper.readValue(bytes, AggregationContext.class);
	}

}
