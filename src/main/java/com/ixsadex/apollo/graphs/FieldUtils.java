package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for utility methods for handling field naming
 *
 */
public class FieldUtils {

    /**
     * STRING field type
     */
    public static final String STRING = "String";
    /**
     * DATE field type
     */
    public static final String DATE = "Date";
    /**
     * UNKNOWN field type
     */
    public static final String UNKNOWN = "unknown";
    /**
     * COUNT field suffix
     */
    public static final String COUNTS_SUFFIX = "_counts";
    /**
     * COUNT field suffix and type suffix
     */
    public static final String COUNTS_FIELDS_SUFFIX = COUNTS_SUFFIX + "_is";
    /**
     * Field suffix for weights
     */
    public static final String WEIGHTS_SUFFIX = "_weights";
    /**
     * Field suffix for weights with type
     */
    public static final String WEIGHTS_FIELDS_SUFFIX = WEIGHTS_SUFFIX + "_is";
    /**
     * The fields suffix for fields storing initial record data
     */
    public static final String RECORDS_SUFFIX = "_records";
    /**
     * Suffix plus type for fields storing initial record data
     */
    public static final String RECORDS_FIELDS_SUFFIX = RECORDS_SUFFIX + "_ss";

    private FieldUtils() {
    }

    public static final String OUT_PREFIX = "out_";
    public static final String IN_PREFIX = "in_";

    public static final String IN_USER_IDS_FIELD = IN_PREFIX + "user_ids_ss";

    public static final String IN_SESSION_IDS_FIELD = IN_PREFIX + "session_ids_ss";

    public static final String DOCIDS = FieldUtils.getPlural("docId");
    public static final String CLICKS = FieldUtils.getPlural("click");
    public static final String CLICKS_FIELD_NAME = CLICKS + "_ss";
    public static final String OUT_CLICKS_FIELD_NAME = OUT_PREFIX + CLICKS + "_ss";
    public static final String QUERIES = FieldUtils.getPlural("query");
    public static final String OUT_QUERIES_FIELD_NAME = OUT_PREFIX + QUERIES + "_ss";
    public static final String IN_QUERIES_FIELD = IN_PREFIX + QUERIES + "_ss";
    public static final String CO_OCCURRING_LABEL = "co_occurring";
    public static final String CO_OCCURRING_PREFIX = CO_OCCURRING_LABEL + "_";
    public static final String CO_OCCURRING_QUERIES = CO_OCCURRING_PREFIX + QUERIES + "_ss";
    public static final String CO_OCCURRING_DOCIDS = CO_OCCURRING_PREFIX + DOCIDS + "_ss";
    public static final String FREQUENCY = "frequency";
    public static final String ORIGINAL_QUERY_FIELD_NAME = "original_query_s";
    public static final String RELATED_PREFIX = "related_";

    /**
     * Default keys to identify search events
     */
    public static final List<String> DEFAULT_KEY_FIELD_NAMES = new ArrayList<>(Arrays.asList("user_id_s", "query_s", "doc_id_s", "session_id_s"));


    public static String getCountsFieldName(String solrFieldName) {
        String countsFieldName = "";
        // Only multi-valued "_ss" names have a counts field; any other name yields "", e.g.
        // "out_clicks_ss" becomes "out_clicks_counts_is".
        if (solrFieldName.endsWith("_ss")) {
            countsFieldName = stripSolrStringSuffix(solrFieldName);
            countsFieldName += FieldUtils.COUNTS_FIELDS_SUFFIX;
        }
        return countsFieldName;
    }

    public static Object getFirstFieldValueFromMap(String key, Map<String, Object> map) {
        Object value = map.get(key);
        // Only the first element of a list value is returned, so an empty list throws
        // IndexOutOfBoundsException here.
        if (null != value && value instanceof List) {
            value = ((List) value).get(0);
        }
        return value;
    }

    public static List<String> getFieldValueList(String key, Element element) {
        List<String> valueList = new ArrayList<>();
        Object value = element.getProperty(key);
        if (null != value) {
            if (value instanceof String) {
                valueList.add((String) value);
            } else if (value instanceof List) {
                // The stored list itself is returned, not a copy, so changes to it reach the
                // element's property; its element type is not checked.
                valueList = (List<String>) value;
            }
        }
        return valueList;
    }

    /**
     * Given a common noun, return a plural form that might be used as a field name.
     * E.g. query -> queries
     * @param input The noun form
     * @return A plural plain string.
     */
    public static String getPlural(String input) {
        String plural = input;
        if (null == input || input.equals("")) {
            plural = "";
        } else {
            // The "_s"/"_ss" suffix is stripped before pluralizing, so "doc_id_s" gives "doc_ids"
            // and "query_s" gives "queries".
            input = stripSolrStringSuffix(input);
            // nouns ending in "ing" keep the original input
            if (!input.endsWith("ing")) {
                if (input.endsWith("y")) {
                    // Any trailing "y" becomes "ies", including after a vowel, e.g. "key" gives
                    // "keies".
                    plural = input.substring(0, input.length()-1) + "ies";
                } else {
                    plural = input + "s";
                }
            }
        }
        return plural;
    }

    /**
     * Given a plural noun key return a plural noun key with a Solr-style multi-valued string suffix
     * @param input The plain noun, e.g. "doc_id"
     * @return The noun plus Solr suffix, e.g. "doc_ids_ss"
     */
    public static String getPluralWithSuffix(String input) {
        String output = getPlural(input);
        // getPlural may already return a "_ss" name for "_ing" inputs, so the suffix is added only
        // once.
        if (null != output && !output.equals("") && !output.endsWith("_ss")) {
            output += "_ss";
        }
        return output;
    }

    /**
     * Convert a Solr field name like "user_id_s" to a field used for related docs, like "related_user_ids_ss"
     * @param input The input source field name
     * @return The related field name
     */
    public static String getRelatedFieldName(String input) {
        String relatedFieldName = "";
        if (null != input && !input.equals("")) {
            String rawType = getTypeFromField(input);
            if (null != rawType && !rawType.equals("")) {
                // hack to associate click events with documents
                if (rawType.equals("click")) {
                        // Click fields map to doc-id fields, so "out_clicks_ss" gives
                        // "related_docIds_ss".
                        rawType = "docId";
                }
                relatedFieldName = RELATED_PREFIX + FieldUtils.getPlural(rawType) + "_ss";
            }
        }
        return relatedFieldName;
    }

    /**
     * Given a plural noun return the singular noun
     * E.g. queries -> query
     * @param input The plural noun
     * @return The singular noun
     */
    public static String getSingular(String input) {
        if (null != input && !input.equals("")) {
            input = stripSolrStringSuffix(input);
            // "ies" is checked before a plain "s" so that "queries" gives "query" rather than
            // "querie".
            if (input.endsWith("ies")) {
                input = input.substring(0, input.length() - 3) + "y";
            } else if (input.endsWith("s")){
                input = input.substring(0, input.length() - 1);
            }
        }
        return input;
    }

    /**
     * Maps a target entity type and a source field to the Solr field holding that edge; "" means
     * no such edge is stored.
     */
    public static String getSolrFieldName(String entityType, String sourceField) {
        String solrFieldName = "";
        // A doc-id target is recorded as clicks, and the source branches below test this marker
        // value rather than the entity type.
        if (entityType.equals("doc_id_s")) {
            solrFieldName = CLICKS_FIELD_NAME;
        }
        switch (sourceField) {
            case "user_id_s":
                if (solrFieldName.equals(CLICKS_FIELD_NAME)) {
                    solrFieldName = OUT_PREFIX + solrFieldName;
                } else {
                    solrFieldName = OUT_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
                }
                break;
            case "query_s":
                if (solrFieldName.equals(CLICKS_FIELD_NAME)) {
                    solrFieldName = OUT_PREFIX + solrFieldName;
                } else if (entityType.equals("query_s")) {
                    solrFieldName = CO_OCCURRING_QUERIES;
                } else {
                    solrFieldName = IN_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
                }
                break;
            case "doc_id_s":
                if (solrFieldName.equals(CLICKS_FIELD_NAME)) {
                    solrFieldName = CO_OCCURRING_DOCIDS;
                } else if (entityType.equals("url_s")) {
                    solrFieldName = entityType;
                } else {
                    solrFieldName = IN_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
                }
                break;
            case "session_id_s":
                if (entityType.equals("user_id_s")) {
                    solrFieldName = "in_user_id_s";
                } else if (entityType.equals("timestamp_tdt")) {
                    solrFieldName = "session_start_time_tdt";
                } else if (solrFieldName.equals(CLICKS_FIELD_NAME)) {
                    solrFieldName = OUT_PREFIX + solrFieldName;
                } else {
                    solrFieldName = OUT_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
                }
                break;
            case UNKNOWN:
            default:
                // Unknown sources keep names already ending in "_s"/"_ss"; others get "_s", while
                // those names stay "".
                if (!entityType.endsWith("_s") && !entityType.endsWith("_ss")) {
                    solrFieldName = entityType + "_s";
                }
        }
        // only support timestamps as part of sessions
        if (entityType.equals("timestamp_tdt") && !sourceField.equals("session_id_s")) {
            solrFieldName = "";
        }
        // counts are not supported as terminating vertices
        if (entityType.equals("count_i")) {
            solrFieldName = "";
        }
        return solrFieldName;
    }

    /**
     * Strips at most one direction or co-occurrence prefix, then singularizes, e.g.
     * "in_queries_ss" gives "query"; null and "" are returned unchanged.
     */
    public static String getTypeFromField(String input) {
        if (null == input || input.equals("")) {
            // do nothing
        } else {
            if (input.startsWith(OUT_PREFIX)) {
                input = input.substring(OUT_PREFIX.length(), input.length());
            } else if (input.startsWith(IN_PREFIX)) {
                input = input.substring(IN_PREFIX.length(), input.length());
            } else if (input.startsWith(CO_OCCURRING_PREFIX)) {
                input = input.substring(CO_OCCURRING_PREFIX.length(), input.length());
            }
            input = FieldUtils.getSingular(input);
        }
        return input;
    }

    public static String getWeightsFieldName(String solrFieldName) {
        String weightsFieldName = "";
        if (solrFieldName.endsWith("_ss")) {
            weightsFieldName = stripSolrStringSuffix(solrFieldName);
            weightsFieldName += FieldUtils.WEIGHTS_FIELDS_SUFFIX;
        }
        return weightsFieldName;
    }

    public static String getRecordsFieldName(String solrFieldName) {
        String recordsFieldName = "";
        if (solrFieldName.endsWith("_ss")) {
            recordsFieldName = stripSolrStringSuffix(solrFieldName);
            recordsFieldName += FieldUtils.RECORDS_FIELDS_SUFFIX;
        }
        return recordsFieldName;
    }

    public static String stripSolrStringSuffix(String input) {
        // The "_s" check runs first; for "x_ss" it strips to "x_s", which is then left as is, so
        // only one suffix level is removed.
        if (input.endsWith("_s")) {
            input = input.substring(0, input.length() - "_s".length());
        }
        if (input.endsWith("_ss")) {
            input = input.substring(0, input.length() - "_ss".length());
        }
        return input;
    }

    /**
     * Entity types other than the four listed give an empty set.
     */
    public static Set<String> getSourceFieldNames(String entityType) {
        Set<String> sourceFields = new HashSet<>();
        if (entityType.equals("doc_id_s")) {
            sourceFields.add(IN_QUERIES_FIELD);
            sourceFields.add(CO_OCCURRING_DOCIDS);
        } else if (entityType.equals("user_id_s")
                || entityType.equals("session_id_s")) {
            sourceFields.add(OUT_CLICKS_FIELD_NAME);
            sourceFields.add(OUT_QUERIES_FIELD_NAME);
        } else if (entityType.equals("query_s")) {
            sourceFields.add(CO_OCCURRING_QUERIES);
            sourceFields.add(OUT_CLICKS_FIELD_NAME);
        }
        return sourceFields;
    }

    public static Set<String> getTargetFieldNames(String entityType) {
        Set<String> targetFields = new HashSet<>();
        // These two fields are in the result for every entity type, including unknown ones; the
        // set ignores the repeated co-occurring queries entry below.
        targetFields.add(OUT_CLICKS_FIELD_NAME);
        targetFields.add(CO_OCCURRING_QUERIES);
        if (entityType.equals("doc_id_s")) {
            targetFields.add(CO_OCCURRING_QUERIES);
            targetFields.add(CO_OCCURRING_DOCIDS);
        } else if (entityType.equals("user_id_s")
                || entityType.equals("session_id_s")) {
            targetFields.add(IN_USER_IDS_FIELD);
            targetFields.add(IN_SESSION_IDS_FIELD);
            targetFields.add(OUT_QUERIES_FIELD_NAME);
        }
        return targetFields;
    }

    /**
     * Test whether a field name should be interpreted as a Solr graph  edge
     * @param fieldName The field name
     * @return True of the field is an edge, false otherwise
     */
    public static boolean isEdgeField(String fieldName) {
        boolean isEdgeField = false;
        // only consider label sets
        if (fieldName.endsWith("_ss")) {
            // exclude title fields
            if (!fieldName.contains("title")) {
                if (fieldName.startsWith(OUT_PREFIX)
                        || fieldName.startsWith(IN_PREFIX)
                        || fieldName.startsWith(CO_OCCURRING_LABEL)) {
                    isEdgeField = true;
                }
            }
        }
        return isEdgeField;
    }
}
