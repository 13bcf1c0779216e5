package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A JSON answer, held as the tree of maps, lists and values Jackson reads. toString() gives the
 * JSON text.
 */
public class JSONResponse implements WriteableResponse, AppendableResponse {

  /**
   * Shared by all responses; the mapper is only read from after creation.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  private static final MediaType MEDIA_TYPE = MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8");

  /**
   * A Map for a JSON object, a List for an array.
   */
  private final Object tree;

  public JSONResponse(Map<String, Object> tree) {
    // The cast selects the private constructor; without it this call would be to itself.
    this((Object) tree);
  }

  private JSONResponse(Object tree) {
    this.tree = tree;
  }

  public static JSONResponse create(String json) throws IOException {
    // The top level may be an object, an array or a bare value; only an object can be appended to.
    return new JSONResponse(MAPPER.readValue(json, Object.class));
  }

  /**
   * Finds a value by a path of object keys and array indexes, e.g. "/response/numFound"; "*"
   * stands for any key or index, and the first value found is returned.
   */
  public Optional<Object> query(String path) {
    // Leading slashes are dropped and repeated ones collapse: "/response//docs/0" gives
    // ["response", "docs", "0"]. "" or "/" gives [""], which returns the whole tree.
    String[] steps = path.replaceAll("^/+", "").split("/+");
    return Optional.fromNullable(find(tree, steps, 0));
  }

  private static Object find(Object node, String[] steps, int i) {
    // A single empty last step stands for the node itself.
    if (node == null || i == steps.length || (i == steps.length - 1 && steps[i].isEmpty())) {
      return node;
    }
    String step = steps[i];
    if (node instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) node;
      if (!step.equals("*")) {
        // An absent key yields null and ends the search.
        return find(map.get(step), steps, i + 1);
      }
      // Children are tried depth first in the map's order; a JSON null counts as not found.
      for (Object child : map.values()) {
        Object found = find(child, steps, i + 1);
        if (found != null) {
          return found;
        }
      }
    } else if (node instanceof List) {
      List<?> list = (List<?>) node;
      if (!step.equals("*")) {
        try {
          int index = Integer.parseInt(step);
          // A negative, out-of-range or non-numeric index gives null rather than an exception.
          return index >= 0 && index < list.size() ? find(list.get(index), steps, i + 1) : null;
        } catch (NumberFormatException e) {
          return null;
        }
      }
      for (Object child : list) {
        Object found = find(child, steps, i + 1);
        if (found != null) {
          return found;
        }
      }
    }
    // A bare value with steps left, or a "*" with no match, finds nothing.
    return null;
  }

  /**
   * Adds an object of the values' lists under the name, e.g. "query-params": {"q": ["*:*"]}.
   */
  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> values) {
    // A section of the same name already present is replaced.
    rootObject().put(name, new LinkedHashMap<>(values));
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    rootObject().put(name, values);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> rootObject() {
    // Only an object tree can take named sections; an array or bare value at the top throws.
    if (!(tree instanceof Map)) {
      throw new IllegalStateException("Cannot add to a JSON response that is not an object");
    }
    return (Map<String, Object>) tree;
  }

  @Override
  public MediaType getMediaType() {
    return MEDIA_TYPE;
  }

  /**
   * Writes UTF-8 JSON and leaves the stream open.
   */
  @Override
  public void write(OutputStream out) throws IOException {
    JsonGenerator generator = MAPPER.getJsonFactory().createJsonGenerator(out, JsonEncoding.UTF8);
    // The caller owns the stream; without this the generator would close it.
    generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    MAPPER.writeValue(generator, tree);
    // Needed because the generator is not closed, and it buffers.
    generator.flush();
  }

  @Override
  public String toString() {
    try {
      return MAPPER.writeValueAsString(tree);
    } catch (IOException e) {
      throw new IllegalStateException("Could not write JSON response", e);
    }
  }
}
