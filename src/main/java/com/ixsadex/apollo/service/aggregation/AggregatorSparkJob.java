/*
 * Runs one aggregation as a Spark job and returns counts of input and output documents. On the
 * driver it first rejects aggregations with a non-associative function. It then builds a Solr
 * query filtered by time range, signal types and this job's id, with a sort, and loads matching
 * documents into an RDD. Documents are grouped by a key made from the grouping fields. Each
 * partition builds its own aggregator from a per-JVM Guice injector and streams every document
 * into it. Results are written through the pipeline writer, and the driver commits that writer
 * once all partitions finish.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.spark.SolrRDD;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkPipelineWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class AggregatorSparkJob extends SparkJob<Map<String,Object>, AggregatorJobConfig> {

    private final static Logger LOG = LoggerFactory.getLogger(AggregatorSparkJob.class);

    /**
     * Key under which run reads the list of output URIs from the job config's additional
     * properties.
     */
    public static final String OUTPUT_URIS = "outputURIs";
    public static final String ROLLUP_URIS = "rollupURIs";


    /**
     * One id per job instance, used in the exclusion filter and set on every partition's context.
     * Stripping hyphens leaves 32 hex characters, which the filter appends to the query unquoted.
     */
    private String jobId = UUID.randomUUID().toString().replaceAll("-", "");

    /**
     * Page size passed to Solr as rows.
     */
    private final int rows;

    private final String collectionName;
    private final SearchCluster searchCluster;
    /**
     * Epoch millis; sent to Solr as NOW and set on each aggregation context as the reference time.
     */
    private final long referenceTime;
    private final long aggregationTime;
    private final SparkPipelineWriter pipelineWriter;
    private final SparkPipelineWriter rollupWriter;

    /**
     * Static, so it is never shipped with the Spark closures; each executor JVM builds its own on
     * first use in getOrCreateInjector.
     */
    private static Injector injector;

    public AggregatorSparkJob(AggregatorJobConfig config,
                              SearchCluster searchCluster,
                              SparkPipelineWriter pipelineWriter,
                              @Nullable  SparkPipelineWriter rollupWriter,
                              long referenceTime) {
        super(config);
        this.rows = config.getRows();
        this.referenceTime = referenceTime;
        this.aggregationTime = config.getAggregationTime().getTime();
        this.collectionName = config.getInputCollection();
        this.searchCluster = searchCluster;
        this.pipelineWriter = pipelineWriter;
        this.rollupWriter = rollupWriter;

    }

    public Map<String, Object> run(JavaSparkContext sc) {

        final AggregationType aggregationType = jobConfig.getAggregationType();

        // Runs on the driver before any query, so an unsupported aggregation fails before reading
        // data.
        ensureAssociative(aggregationType);

        // aggregationName appears only in the null-aggregator messages; aggregatorName is what the
        // factory uses to pick the aggregator.
        final String aggregationName = (String)jobConfig.getAdditionalProperties().get("aggregationName");
        final String aggregatorName = (String)jobConfig.getAdditionalProperties().get("aggregatorName");
        // Unboxed to a primitive, so the useCursorMark property must be present.
        final boolean useCursorMark = (boolean)jobConfig.getAdditionalProperties().get("useCursorMark");
        final List<String> outputUris = (List<String>) jobConfig.getAdditionalProperties().get(OUTPUT_URIS);
        LOG.info("We'll be sending output to " + outputUris);

        String timestampField = aggregationType.getParameter("timestampField");
        if (timestampField == null) {
            // Default time field when the aggregation sets no timestampField parameter.
            timestampField = "timestamp_tdt";
        }

        String fq = buildFilterQuery(timestampField, aggregationType.signalTypes, jobId, aggregationType);

        // Starts at offset 0 with a page size of rows.
        ModifiableSolrParams args = buildInitialSolrParams(aggregationType, rows, 0, fq, aggregationType.sort);

        // Accumulators are added to on executors and read back on the driver once the
        // foreachPartition action returns.
        final Accumulator<Integer> totalAggCount = sc.accumulator(0, "number of aggregated results");
        final Accumulator<Integer> rawCount = sc.accumulator(0, "number of input docs processed");

        // read from solr; a custom sort goes through a sorted query, otherwise shards are queried directly
        SolrRDD solrRDD = new SolrRDD(searchCluster.getConnectString(), collectionName);
        SolrQuery query = new SolrQuery();
        query.add(args);

        JavaRDD<SolrDocument> rdd = null;
        try {
            LOG.info("Query is " + query);
            // Only the aggregation's own sort decides the branch. The sort string built into args
            // always has grouping fields and the id, even when this takes the shard path.
            if (aggregationType.sort == null || aggregationType.sort.isEmpty()) {
                rdd = solrRDD.queryShards(sc, query);
            } else {
                rdd = solrRDD.query(sc, query, useCursorMark);
            }

            // groupBy shuffles, so all documents sharing a grouping key end up in one group in a
            // single partition.
            JavaPairRDD<String, Iterable<SolrDocument>> groupedDocs = rdd.groupBy(new Function<SolrDocument, String>() {
                public String call(SolrDocument v1) throws Exception {
                    return createGroupingKey(v1, aggregationType);
                }
            });

            // A partition may hold many groups; all of them stream through the same aggregator and
            // callback, and finish runs once after the last group.
            groupedDocs.foreachPartition(new VoidFunction<Iterator<Tuple2<String, Iterable<SolrDocument>>>>() {
                public void call(Iterator<Tuple2<String, Iterable<SolrDocument>>> tuple2Iterator) throws Exception {
                    Injector injector = getOrCreateInjector();
                    AggregatorFactory factory = injector.getInstance(AggregatorFactory.class);
                    AggregationContext context = new AggregationContext(aggregationType);
                    Collector c = new Collector(context, pipelineWriter, totalAggCount);
                    context.setCollector(c);
                    // Context times and job id are set before the aggregator is created, as the
                    // local path sets them: aggregators read them in init (e.g. the click
                    // aggregator's reference time).
                    context.setAggregationTime(aggregationTime);
                    context.setReferenceTime(referenceTime);
                    context.setAggregationJobId(jobId);
                    EventAggregator aggregator = factory.create(aggregatorName, context);

                    // Fails the Spark task when no aggregator matches the name.
                    if (aggregator == null) {
                        LOG.error("Error: null EventAggregator came back from aggregator " + aggregationName);
                        throw new NullPointerException("Null EventAggregator for aggregatorName " + aggregationName);
                    }

                    SolrJCallback callback = new SolrJCallback(aggregator);
                    while(tuple2Iterator.hasNext()) {
                        Tuple2<String, Iterable<SolrDocument>> tuple = tuple2Iterator.next();
                        for (SolrDocument doc : tuple._2()) {
                            // Counted per document before it is streamed.
                            rawCount.add(1);
                            callback.streamSolrDocument(doc);
                        }
                    }
                    // Called once per partition, after the last document.
                    callback.finish();

                }
            });
            // Runs on the driver after every partition has written its results.
            pipelineWriter.commit();

            Map<String, Object> stats = new HashMap<>();
            stats.put("aggregated", totalAggCount.value());
            stats.put("raw", rawCount.value());

            return stats;

        } catch (SolrServerException e) {
            LOG.error("Error while working our magic against collection '" + collectionName + "' on search cluster " +
                    searchCluster + " using aggregation " + jobConfig);
            // Wraps the checked Solr exception as unchecked so run keeps its signature.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Joins the first value of each grouping field with commas. For fields [user_s, doc_id_s] with
     * values alice and 42, the key is "alice,42". A missing field gives "null", and no grouping
     * fields gives "", which puts every document in one group.
     */
    private static String createGroupingKey(SolrDocument solrDocument, AggregationType aggregationType) {

        StringBuilder sb = new StringBuilder();
        for (int i=0; i < aggregationType.groupingFields.size(); i++) {
            if (i > 0) sb.append(',');
            Object v = solrDocument.getFirstValue(aggregationType.groupingFields.get(i));
            sb.append(String.valueOf(v));
        }

        return sb.toString();
    }

    /**
     * The jobId parameter hides the field of the same name. For timeRange [* TO NOW] and types
     * [click, cart] the filter is timestamp_tdt:[* TO NOW] AND (type_s:click OR type_s:cart) AND
     * NOT aggr_job_id_s:<jobId>. With no signal types, no type clause is added.
     */
    private String buildFilterQuery(final String timestampField, final List<String> signalTypes, String jobId, final AggregationType aggregationType) {
        StringBuilder fq = new StringBuilder();
        fq.append(timestampField +":" + aggregationType.timeRange);

        if (signalTypes.size() == 1) {
            fq.append(" AND type_s:" + signalTypes.get(0));
        } else if (signalTypes.size() > 1) {
            fq.append(" AND (");
            for (int i=0; i < signalTypes.size(); i++) {
                if (i > 0) fq.append(" OR ");
                fq.append("type_s:" + signalTypes.get(i));
            }
            fq.append(")");
        }

        // request will only return results that were NOT processed by this aggregation job
        fq.append(" AND NOT aggr_job_id_s:" + jobId);

        return fq.toString();
    }

    /**
     * Converts an Aggregatable to an array of Tuple2
     */
    public static Tuple2<String, Object>[] toArray(Aggregatable aggregatable) {
        // The array is sized from getFieldNames. The map branch therefore needs asMap to hold no
        // more entries than that count; fewer entries leave trailing null slots.
        Tuple2<String, Object>[] results = new Tuple2[aggregatable.getFieldNames().size()];

        // try to optimize in case the aggregatable is already a Map
        if (aggregatable instanceof MapAggregatable) {

            int i = 0;
            for (Map.Entry<String,Object> entry : ((MapAggregatable)aggregatable).asMap().entrySet()) {
                results[i] = new Tuple2<String, Object>(entry.getKey(), entry.getValue());
                ++i;
            }

        } else {
            int i = 0;
            for (String key : aggregatable.getFieldNames()) {
                // Whatever getFieldValues returns, possibly a collection, becomes the tuple's
                // value as is.
                Object values = aggregatable.getFieldValues(key);
                results[i] = new Tuple2<String,Object>(key, values);
                ++i;
            }
        }

        return results;
    }

    private ModifiableSolrParams buildInitialSolrParams(AggregationType aggregationType, long curRows, long start, final String fq, String customSort) {
        ModifiableSolrParams args = new ModifiableSolrParams();

        args.set("q", aggregationType.selectQuery);
        args.set("fl", "*");
        // Makes Solr date math such as NOW in the time range resolve against the reference time
        // instead of the server clock.
        args.set("NOW", Long.toString(referenceTime));
        args.set("distrib.singlePass", "true");
        args.set("start", Long.toString(start));
        args.set("rows", Long.toString(curRows));
        args.set("fq", fq);

        // Grouping fields go first so one group's documents come back next to each other. For
        // fields [user_s, doc_id_s] and custom sort "timestamp_tdt desc", the sort is user_s
        // asc,doc_id_s asc,timestamp_tdt desc,F_ID asc.
        StringBuilder sort = new StringBuilder();
        for (String fld : aggregationType.groupingFields) {
            if (sort.length() > 0) sort.append(',');
            sort.append(fld + " asc");
        }
        if (customSort != null && !customSort.isEmpty()) {
            if (sort.length() > 0) sort.append(",");
            sort.append(customSort);
        }

        if (sort.length() > 0) sort.append(",");
        sort.append(SignalConstants.F_ID + " asc");  // use unique id as the last sort to ensure results are ordered deterministically

        args.set("sort", sort.toString());

        return args;
    }

    /**
     * Builds each function with an empty context only to ask whether it is associative. Functions
     * that fail to build are skipped, so an empty list or all-failing specs pass.
     */
    private void ensureAssociative(AggregationType aggregationType) {

        Injector injector = getOrCreateInjector();
        AggregatorFunctionFactory functionFactory = injector.getInstance(AggregatorFunctionFactory.class);

        AggregationContext context = new AggregationContext();
        for (FunctionSpec spec : aggregationType.aggregates) {
            AggregatorFunction f = null;
            try {
                f = functionFactory.buildFunction(spec, context);
            } catch (Exception e) {
                continue; // can't tell if this function is associative if it can't be built
            }
            if (!f.isAssociative()) {
                throw new RuntimeException("Aggregation "+aggregationType.id+" uses non-associative function " +
                        "not supported in Spark mode: "+spec);
            }
        }
    }

    /**
     * Synchronized so concurrent tasks in one executor JVM create only one injector and share it
     * afterwards. AggregatorFactory is bound as an eager singleton, so it is built when the
     * injector is created.
     */
    private static synchronized Injector getOrCreateInjector() {
        if (injector == null) {
            injector = Guice.createInjector(
                    new AggregatorLoadingModule(), new AggregatorFunctionLoadingModule(),
                    new AbstractModule() {
                        @Override
                        protected void configure() {
                            bind(AggregatorFactory.class).asEagerSingleton();
                        }
                    }
            );
        }
        return injector;
    }

    /**
     * Writes each emitted aggregate straight out through the pipeline writer, passing along the
     * job-wide accumulator for output results.
     */
    private static class Collector extends AggregationCollector {

        SparkPipelineWriter writer;
        Accumulator<Integer> totalCount;

        Collector(AggregationContext aggregationContext, SparkPipelineWriter writer, Accumulator<Integer> totalCount) {
            super(aggregationContext);
            this.writer = writer;
            this.totalCount = totalCount;
        }

        // write back to fusion
        protected void doEmit(String key, Aggregatable message) throws Exception {

            PipelineDocument doc = AggregatableUtils.toPipelineDocument(message);
            // One single-document write per emit, so nothing is buffered.
            writer.write(Iterators.singletonIterator(doc), totalCount);
        }

        /**
         * Results are built in pipeline documents, as the local path's collector builds them
         * (aggregators keep whole values, e.g. a Set, in one field).
         */
        @Override
        public Aggregatable newInstance() {
            return new PipelineDocument();
        }

        /**
         * Left empty because doEmit already wrote every result.
         */
        public void finish() throws Exception {

        }

    }
}
