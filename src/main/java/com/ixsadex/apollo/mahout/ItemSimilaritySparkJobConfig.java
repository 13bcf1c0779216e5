/*
 * Holds the settings of an item-similarity Spark job, built from JSON through Jackson creators:
 * two limits, a list of Solr inputs and one Solr output. Each constructor fills in defaults for
 * absent values, so the input list and the query parameter list are never null after construction.
 * The outer constructor settles the output block last, because it may name the output collection
 * after the first input's collection and write that name into the output object. Each of the three
 * classes defines equals and hashCode over the same set of fields.
 */
package com.ixsadex.apollo.mahout;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.common.PipelineConstants;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.spark.SparkJobConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The JSON type name and the type string passed to the superclass are the same literal, so change
 * both together.
 */
@JsonTypeName("item-similarity")
public class ItemSimilaritySparkJobConfig extends SparkJobConfig
{
    /**
     * The default of 500 stays when the JSON omits the field, because Jackson passes a missing
     * primitive int to the creator as 0.
     */
    private int maxPrefs = 500;
    private int maxSimilaritiesPerItem = 100;
    private List<InputSolrProperties> inputProperties;
    /**
     * Package-private and not final, so the outer constructor can fill in its collection after
     * choosing the object.
     */
    OutputSolrProperties outputProperties;

    @JsonCreator
    public ItemSimilaritySparkJobConfig(@JsonProperty("id") String id, 
            @JsonProperty("inputProperties") List<InputSolrProperties> inputProperties,
            @JsonProperty("maxPrefs") int maxPrefs,
            @JsonProperty("maxSimilaritiesPerItem") int maxSimilaritiesPerItem,
            @JsonProperty("outputProperties") OutputSolrProperties outputProperties)
    {
        super(id, "item-similarity");
        if (inputProperties != null)
        {
            // Collections.unmodifiableList gives a read-only view, not a copy, so callers of
            // getInputProperties cannot change it, but later edits to the caller's original list
            // still show through.
            this.inputProperties = Collections.unmodifiableList(inputProperties);
        }
        else
        {
            this.inputProperties = Collections.emptyList();
        }
        // Zero means unset. With maxPrefs absent, Jackson passes 0 and the field keeps 500, while
        // a value such as 200 replaces it. There is no way to configure 0 itself, and negative
        // values are kept as given.
        if (maxPrefs != 0)
        {
            this.maxPrefs = maxPrefs;
        }
        if (maxSimilaritiesPerItem != 0)
        {
            this.maxSimilaritiesPerItem = maxSimilaritiesPerItem;
        }
        // A missing output block gets the default output properties.
        this.outputProperties = outputProperties != null ? outputProperties : new OutputSolrProperties(null, null, null, null, null);
        // Without an explicit output collection, derive one from the first input collection
        if (this.outputProperties.collection == null && this.inputProperties.size() > 0)
        {
            // For example, a first input collection named events gives events_aggr. Only the first
            // input counts. The name is written into whichever output object was chosen above, so
            // an instance supplied by the caller is changed as well. This step must follow the
            // default assignment, since it reads this.outputProperties.
            this.outputProperties.collection = this.inputProperties.get(0).collection + "_aggr";
        }
    }

    @JsonProperty
    public int getMaxPrefs()
    {
        return maxPrefs;
    }

    @JsonProperty
    public int getMaxSimilaritiesPerItem()
    {
        return maxSimilaritiesPerItem;
    }

    @JsonProperty
    public List<InputSolrProperties> getInputProperties()
    {
        return inputProperties;
    }

    @JsonProperty
    public OutputSolrProperties getOutputProperties()
    {
        return outputProperties;
    }

    @Override
    public String toString()
    {
        return "ItemSimilaritySparkJobConfig{" +
                "maxPrefs=" + maxPrefs +
                ", maxSimilaritiesPerItem=" + maxSimilaritiesPerItem +
                ", inputProperties=" + inputProperties +
                ", outputProperties=" + outputProperties +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ItemSimilaritySparkJobConfig))
            return false;

        ItemSimilaritySparkJobConfig that = (ItemSimilaritySparkJobConfig) o;

        if (maxPrefs != that.maxPrefs)
            return false;
        if (maxSimilaritiesPerItem != that.maxSimilaritiesPerItem)
            return false;
        if (inputProperties != null ? !inputProperties.equals(that.inputProperties) : that.inputProperties != null)
            return false;
        if (outputProperties != null ? !outputProperties.equals(that.outputProperties) : that.outputProperties != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, in a fixed order with multiplier 31,
        // so configs that are equal also hash alike.
        int result = maxPrefs;
        result = 31 * result + maxSimilaritiesPerItem;
        result = 31 * result + (inputProperties != null ? inputProperties.hashCode() : 0);
        result = 31 * result + (outputProperties != null ? outputProperties.hashCode() : 0);
        return result;
    }

    /**
     * One Solr source of preferences: the collection and query to read, the fields holding the row
     * and column ids, and extra query parameters. By default rows come from user_id_s and columns
     * from item_id_s.
     */
    public static class InputSolrProperties implements Serializable
    {
        /**
         * A single shared, unmodifiable empty multimap, returned for every input without query
         * parameters, so callers must not add to the result.
         */
        private static final Multimap<String, String> EMPTY_MULTIMAP = Multimaps.unmodifiableMultimap(MultimapBuilder.hashKeys().arrayListValues().build());
        private String rowFieldName = "user_id_s";
        private String columnFieldName = "item_id_s";
        private final String collection;
        private final String idField;
        private String query = "*:*";
        private final List<KeyValue> queryParams;

        @JsonCreator
        public InputSolrProperties(@JsonProperty("rowFieldName") String rowFieldName,
                @JsonProperty("columnFieldName") String columnFieldName,
                @JsonProperty("collection") String collection,
                @JsonProperty("query") String query,
                @JsonProperty("queryParams") List<KeyValue> queryParams,
                @JsonProperty("idField") String idField)
        {
            // An absent field name or query keeps its default.
            this.rowFieldName = rowFieldName != null ? rowFieldName : this.rowFieldName;
            this.columnFieldName = columnFieldName != null ? columnFieldName : this.columnFieldName;
            // Collection has no default and may stay null.
            this.collection = collection;
            this.query = query != null ? query : this.query;
            // A missing parameter list becomes an empty immutable list, so getQueryParams and
            // getQueryParamsAsMultimap never meet null.
            if (queryParams == null)
            {
                this.queryParams = Collections.emptyList();
            }
            else
            {
                // This is a read-only view of the caller's list, so later edits to that list
                // remain visible here.
                this.queryParams = Collections.unmodifiableList(queryParams);
            }
            // Without an explicit id field, the name id is used.
            if (idField == null)
            {
                this.idField = "id";
            }
            else
            {
                this.idField = idField;
            }
        }

        @JsonProperty
        public String getRowFieldName()
        {
            return rowFieldName;
        }

        @JsonProperty
        public String getColumnFieldName()
        {
            return columnFieldName;
        }

        @JsonProperty
        public String getCollection()
        {
            return collection;
        }

        @JsonProperty
        public String getQuery()
        {
            return query;
        }

        @JsonProperty
        public List<KeyValue> getQueryParams()
        {
            return queryParams;
        }

        @JsonIgnore
        public Multimap<String, String> getQueryParamsAsMultimap()
        {
            // With no parameters, the shared empty map is returned. Otherwise each call builds a
            // fresh ArrayListMultimap that keeps duplicate keys and their order, so the list
            // [fq=a, fq=b] yields fq mapped to [a, b].
            if (queryParams.isEmpty())
            {
                return EMPTY_MULTIMAP;
            }
            Multimap multimap = ArrayListMultimap.create();
            for (KeyValue queryParam : queryParams)
            {
                multimap.put(queryParam.getKey(), queryParam.getValue());
            }
            return multimap;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof InputSolrProperties))
                return false;

            InputSolrProperties that = (InputSolrProperties) o;

            // Compares collection, columnFieldName, query and rowFieldName, which are the same
            // four fields hashCode combines.
            if (collection != null ? !collection.equals(that.collection) : that.collection != null)
                return false;
            if (columnFieldName != null ? !columnFieldName.equals(that.columnFieldName) : that.columnFieldName != null)
                return false;
            if (query != null ? !query.equals(that.query) : that.query != null)
                return false;
            if (rowFieldName != null ? !rowFieldName.equals(that.rowFieldName) : that.rowFieldName != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes rowFieldName, columnFieldName, collection and query with multiplier 31, and a
            // null field contributes 0.
            int result = rowFieldName != null ? rowFieldName.hashCode() : 0;
            result = 31 * result + (columnFieldName != null ? columnFieldName.hashCode() : 0);
            result = 31 * result + (collection != null ? collection.hashCode() : 0);
            result = 31 * result + (query != null ? query.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return "UserItemSolrProperties{" +
                    "rowFieldName='" + rowFieldName + '\'' +
                    ", columnFieldName='" + columnFieldName + '\'' +
                    ", collection='" + collection + '\'' +
                    ", query='" + query + '\'' +
                    '}';
        }

        @JsonProperty
        public String getIdField()
        {
            return idField;
        }
    }

    /**
     * Where and how results are written: the target collection, the row field, the column field,
     * the field for column strengths, and the pipeline name.
     */
    public static class OutputSolrProperties implements Serializable
    {
        private String rowFieldName = "user_id_s";
        private String columnFieldName = "item_id_ss";
        private String columnStrengthFieldName = "weight_ds";
        /**
         * Not final, because the outer constructor may set it after this object is built.
         */
        private String collection;
        private String pipelineName;

        @JsonCreator
        public OutputSolrProperties(@JsonProperty("rowFieldName") String rowFieldName,
                @JsonProperty("columnFieldName") String columnFieldName,
                @JsonProperty("columnStrengthFieldName") String columnStrengthFieldName,
                @JsonProperty("collection") String collection,
                @JsonProperty("pipelineName") String pipelineName)
        {
            // An absent field name keeps its default.
            this.rowFieldName = rowFieldName != null ? rowFieldName : this.rowFieldName;
            this.columnFieldName = columnFieldName != null ? columnFieldName : this.columnFieldName;
            // Like the input collection, this has no default here and may stay null when the outer
            // constructor finds no input to derive it from.
            this.collection = collection;
            this.columnStrengthFieldName = columnStrengthFieldName != null ? columnStrengthFieldName : this.columnStrengthFieldName;
            // When no pipeline name is given, getPipelineName gives the default one of the
            // collection, also of one derived later.
            this.pipelineName = pipelineName;
        }

        @JsonProperty
        public String getRowFieldName()
        {
            return rowFieldName;
        }

        @JsonProperty
        public String getColumnFieldName()
        {
            return columnFieldName;
        }

        @JsonProperty
        public String getCollection()
        {
            return collection;
        }

        @JsonProperty
        public String getColumnStrengthFieldName()
        {
            return columnStrengthFieldName;
        }

        @JsonProperty
        public String getPipelineName()
        {
            // A configured pipeline name always wins. Otherwise the lookup is delegated to
            // PipelineConstants with the collection held at call time, which may be null.
            return pipelineName != null ? pipelineName : PipelineConstants.getDefaultPipelineForCollection(collection);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof OutputSolrProperties))
                return false;

            OutputSolrProperties that = (OutputSolrProperties) o;

            // Compares collection, columnFieldName, columnStrengthFieldName and rowFieldName,
            // which are the same four fields hashCode combines.
            if (collection != null ? !collection.equals(that.collection) : that.collection != null)
                return false;
            if (columnFieldName != null ? !columnFieldName.equals(that.columnFieldName) : that.columnFieldName != null)
                return false;
            if (columnStrengthFieldName != null ? !columnStrengthFieldName.equals(that.columnStrengthFieldName) :
                    that.columnStrengthFieldName != null)
                return false;
            if (rowFieldName != null ? !rowFieldName.equals(that.rowFieldName) : that.rowFieldName != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes rowFieldName, columnFieldName, columnStrengthFieldName and collection in that
            // order with multiplier 31, and a null field contributes 0.
            int result = rowFieldName != null ? rowFieldName.hashCode() : 0;
            result = 31 * result + (columnFieldName != null ? columnFieldName.hashCode() : 0);
            result = 31 * result + (columnStrengthFieldName != null ? columnStrengthFieldName.hashCode() : 0);
            result = 31 * result + (collection != null ? collection.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return "UserItemSolrProperties{" +
                    "rowFieldName='" + rowFieldName + '\'' +
                    ", columnFieldName='" + columnFieldName + '\'' +
                    ", collection='" + collection + '\'' +
                    '}';
        }
    }
}
