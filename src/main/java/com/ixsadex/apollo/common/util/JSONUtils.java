/*
 * Static helpers convert between JSON, plain property maps and Blueprints graph elements. Readers
 * parse a stream with one shared ObjectMapper into property maps, and each map becomes a
 * SolrVertex whose id SolrElement.getElementID derives from that map. In the other direction,
 * vertex properties are copied into plain maps, which can be indexed by a chosen key property.
 * Other helpers read an XML file into an org.json object and write any object to a file as
 * indented JSON.
 */
package com.ixsadex.apollo.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.XML;

public class JSONUtils {

    /**
     * writeObjectToJSONFile builds its own indented mapper instead of changing this one.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    private JSONUtils() {

    }

    /**
     * Get list of JSON objects from stream
     */
    public static List<Map<String, Object>> getJSONListFromStream(InputStream inStream) throws Exception {
        // The stream must hold a JSON array of objects; other shapes make Jackson throw. The
        // anonymous TypeReference keeps the generic element type available at runtime.
        return mapper.readValue(inStream, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    /**
     * Builds one new HashMap per vertex, in list order, with property value references put in as
     * they are.
     */
    public static List<Map<String, Object>> getJSONListFromVertices(List<Vertex> vertices) {
        List<Map<String, Object>> jsonList = new ArrayList<Map<String, Object>>();
        for (Vertex vertex : vertices) {
            Map<String, Object> fields = new HashMap<String, Object>();
            Set<String> keys = vertex.getPropertyKeys();
            for (String key: keys) {
                fields.put(key, vertex.getProperty(key));
            }
            jsonList.add(fields);
        }
        return jsonList;
    }

    /**
     * Casts the key value to String, so a non-string key throws ClassCastException. Objects with a
     * missing or empty key are printed and skipped, and a duplicate key replaces the earlier
     * object. Example: [{id:"a"}, {id:"a", x:1}, {x:2}] keyed by "id" gives {a:{id:"a", x:1}} and
     * prints one message.
     */
    public static Map<String, Map<String, Object>> getMapFromJSONList(List<Map<String, Object>> jsonList, String keyField) {
        Map<String, Map<String, Object>> jsonMap = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> JSONObject: jsonList) {
            String keyFieldValue = (String) JSONObject.get(keyField);
            if (null != keyFieldValue && !keyFieldValue.equals("")) {
                jsonMap.put(keyFieldValue, JSONObject);
            } else {
                System.out.println("JSON object is missing required key field: " + keyField + " Object: " + JSONObject);
            }

        }
        return jsonMap;
    }

    public static Map<String, Map<String, Object>> getMapFromVertexList(List<Vertex> vertices, String keyField) {
        List<Map<String, Object>> jsonList = getJSONListFromVertices(vertices);
        return getMapFromJSONList(jsonList, keyField);
    }

    /**
     * Creates mapping between each key of the JSON object read from the stream and a list of graph elements
     * built from that key's list of JSON objects.
     */
    public static Map<String, List<Element>> getElementsMapFromJSONFile(InputStream inStream) throws Exception {
        Map<String, List<Element>> elementsMap = new HashMap<String, List<Element>>();
        // The input must be a JSON object whose every value is an array of objects, such as
        // {"people":[...], "places":[...]}.
        Map<String, List<Map<String, Object>>> map = mapper.readValue(inStream, new TypeReference<Map<String, List<Map<String, Object>>>>() {
        });
        for (Map.Entry<String, List<Map<String, Object>>> entry: map.entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> jsonList = entry.getValue();
            List<Element> elements = new ArrayList<Element>();
            for (Map<String, Object> jsonDocument: jsonList) {
                elements.add(getElementFromMap(jsonDocument));
            }
            elementsMap.put(key, elements);
        }
        return elementsMap;
    }

    /**
     * Get the list of elements built from a JSON list read from the stream
     */
    public static List<Element> getElementsFromStream(InputStream inStream) throws Exception {
        List<Element> elements = new ArrayList<Element>();
        List<Map<String, Object>> jsonList = getJSONListFromStream(inStream);
        for (Map<String, Object> jsonDocument: jsonList) {
            elements.add(getElementFromMap(jsonDocument));
        }
        return elements;
    }

    /**
     * The same property map supplies both the id, through SolrElement.getElementID, and the
     * properties handed to the new SolrVertex.
     */
    public static Element getElementFromMap(Map<String, Object> propertiesMap) {
        String elementID = SolrElement.getElementID(propertiesMap);
        return new SolrVertex(propertiesMap, elementID);
    }

    /**
     * Get JSONObject for parsed XML doc.
     */
    public static JSONObject getJSONObjectFromXML(File xmlFile) throws IOException {
        // Bytes are decoded with the platform default charset, not the encoding declared in the
        // XML.
        String xml = new String(Files.readAllBytes(Paths.get(xmlFile.getCanonicalPath())), Charset.defaultCharset());
        return XML.toJSONObject(xml);
    }

    public static void writeObjectToJSONFile(Object object, String outputFilename) {
        // Any failure, including a serialization or file error, is printed to standard output and
        // swallowed, so the caller is not told.
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Indentation applies only to this local mapper, not to the shared one.
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            mapper.writeValue(new File(outputFilename), object);
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }
}
