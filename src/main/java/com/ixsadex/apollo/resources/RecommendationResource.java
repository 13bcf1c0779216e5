/*
 * Serves recommendation endpoints under /recommend, each scoped to a collection in the path: items
 * for a query, queries for an item, items for an item, related items, an item's signal graph, and
 * a POST that always fails. The first three endpoints share one pattern: count the call, confirm
 * the collection exists and has the "signals" feature enabled, validate the input, build
 * RecommenderQueryParams and hand them to SolrSearch. relatedItems and graph instead work on the
 * collection's aggregated-signals collection, named with the "_signals_aggr" suffix. Every
 * endpoint except graph and the POST adds its elapsed milliseconds to a second counter in a
 * finally block and stamps that time into the response header. Because the class is a singleton,
 * all requests share the injected components and counters.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.Recommender;
import com.ixsadex.apollo.service.recommendation.graphs.EntityGraph;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.service.recommendation.utils.SolrUtils;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.sun.jersey.spi.resource.Singleton;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Rest API
 * Get Solr Results for given input query by looking at user signals history
 */
@Singleton
@ServiceName("recommend")
@Path("/recommend")
public class RecommendationResource extends CuratorRegisteredResource implements RecommendationClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(RecommendationResource.class);

    public static final String NAME = "recommend";
    /**
     * Appended to a collection name to reach its aggregated-signals collection, e.g. "products"
     * becomes "products_signals_aggr".
     */
    public static final String SIGNAL_AGGREGATION_SUFFIX = "_signals_aggr";
    private final SolrSearch solrSearch;
    private final CollectionComponent collectionComponent;
    private final SearchClusterComponent searchClusterComponent;

    public static final String RECOMMENDER = "recommender";
    /**
     * MetricRegistry.name joins its parts with dots, so this is
     * "recommender.itemsForQuery.counter.rate"; the other names follow the same scheme.
     */
    public static final String ITEMS_FOR_QUERY_COUNTER = MetricRegistry.name(RECOMMENDER,
            "itemsForQuery", "counter", "rate");
    public static final String ITEMS_FOR_QUERY_TIMER = MetricRegistry.name(RECOMMENDER,
            "itemsForQuery", "timer", "rate");
    public static final String QUERIES_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER,
            "queriesForItem", "counter", "rate");
    public static final String QUERIES_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER,
            "queriesForItem", "timer", "rate");
    public static final String ITEMS_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER,
            "itemsForItem", "counter", "rate");
    public static final String ITEMS_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER,
            "itemsForItem", "timer", "rate");
    public static final String RELATED_ITEMS_COUNTER = MetricRegistry.name(RECOMMENDER,"relatedItems","counter","rate");
    public static final String RELATED_ITEMS_TIMER = MetricRegistry.name(RECOMMENDER,"relatedItems","timer","rate");
    /**
     * Each *Counter field counts calls to its endpoint, and each *Timer field is a plain Counter
     * that accumulates the total elapsed milliseconds of those calls, so average latency is timer
     * divided by counter.
     */
    private final Counter itemsForQueryCounter;
    private final Counter itemsForQueryTimer;

    private final Counter queriesForItemCounter;
    private final Counter queriesForItemTimer;

    private final Counter itemsForItemCounter;
    private final Counter itemsForItemTimer;
    private final Counter relatedItemsCounter;
    private final Counter relatedItemsTimer;

    /**
     * Passes the registry, history store, config and servlet context to the superclass, then
     * registers the eight counters. MetricRegistry.counter returns the already registered counter
     * when the name exists, so counts carry over if another instance registers the same names.
     */
    @Inject
    public RecommendationResource(
            CuratorServiceRegistryComponent serviceRegistry,
            RecommendationConfig config,
            HistoryStore historyStore,
            ServletContext context,
            SolrSearch solrSearch,
            SearchClusterComponent searchClusterComponent,
            CollectionComponent collectionComponent,
            UsageMetricRegistry usageMetricRegistry) throws Exception {
        super(serviceRegistry, historyStore, config, context);
        this.solrSearch = solrSearch;
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;

        this.itemsForQueryCounter = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_QUERY_COUNTER);
        this.itemsForQueryTimer = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_QUERY_TIMER);

        this.queriesForItemCounter = usageMetricRegistry.getMetricRegistry().counter(QUERIES_FOR_ITEM_COUNTER);
        this.queriesForItemTimer = usageMetricRegistry.getMetricRegistry().counter(QUERIES_FOR_ITEM_TIMER);

        this.itemsForItemTimer = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_ITEM_TIMER);
        this.itemsForItemCounter = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_ITEM_COUNTER);

        this.relatedItemsCounter = usageMetricRegistry.getMetricRegistry().counter(RELATED_ITEMS_COUNTER);
        this.relatedItemsTimer = usageMetricRegistry.getMetricRegistry().counter(RELATED_ITEMS_TIMER);
    }



    /**
     * Returns documents recommended for the text query q from the collection's signal history.
     * rows limits the results, fq adds filter queries, and aggrRows and aggrType shape the
     * aggregation read; with debug true the debug info also carries the elapsed time.
     */
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForQuery")
    @Timed
    public RecommendationResponse<DocumentResult> getItemsForQuery(
            @PathParam("collection") String collection,
            @QueryParam("q") String query,
            @QueryParam("rows") @DefaultValue("10") Integer rows,
            @QueryParam("fq") List<String> filterQueries,
            @QueryParam("aggrRows") @DefaultValue("100") Integer aggrRows,
            @QueryParam("aggrType") @DefaultValue("*") String aggrType,
            @QueryParam("debug") @DefaultValue("false") Boolean debug
    ) throws RESTError {
        // Counted before any validation, so rejected requests are included in the call count.
        itemsForQueryCounter.inc();
        long startTime = System.currentTimeMillis();
        RecommendationResponse<DocumentResult> response = null;
        try {

            // Checked before getCollection so an unknown name gives 404 NotExists; a collection
            // that passes this check but then reads as absent is treated as an internal error.
            if(!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (collectionOptional.isPresent()) {
                Collection collectionModel = collectionOptional.get();
                // The feature must exist and be enabled; a missing feature and a disabled one both
                // give the same 404 DisabledFeature.
                Optional<Feature> signalsFeature = collectionModel.getFeature("signals");
                if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                    throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
                }
            }
            else{
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            // The query is validated only after the collection checks, so an unknown collection
            // with an empty q still reports 404, not 400.
            if(query == null || query.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Query should not be null or empty");
            }
            RecommenderQueryParams queryParams = new RecommenderQueryParams(query, filterQueries, rows, aggrRows,
                    collection, aggrType, debug);

            // toString is built even when debug logging is off, because the string concatenation
            // happens before the call.
            LOG.debug("Input query parameters for itemsForQuery are " + queryParams.toString());
            response = solrSearch.getItemsFromSolr(queryParams);
        }
        catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        }
        finally {
            // Runs on success and on failure, so time spent on rejected requests is also added to
            // the timer counter. Example: start 1000 ms, end 1045 ms gives 45 added to the counter
            // and set as the header's total time. response is still null whenever anything threw,
            // so only a successful response is stamped.
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            itemsForQueryTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
                // debug is unboxed here; with the default "false" the debug info is not touched.
                if(debug) {
                    response.getDebugInfo().setAggrTime(totalTime);
                }
            }
        }
        return response;
    }

    /**
     * Returns queries associated with the document docId, limited to rows, after the same
     * collection and signals checks as getItemsForQuery.
     */
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/queriesForItem")
    @com.codahale.metrics.annotation.Timed
    public RecommendationResponse<QueryResult> getQueriesForItem(
            @PathParam("collection") String collection,
            @QueryParam("docId") String docId,
            @QueryParam("rows") @DefaultValue("10") int rows,
            @QueryParam("aggrType") @DefaultValue("*") String aggrType
    ) throws RESTError {
        queriesForItemCounter.inc();
        long startTime = System.currentTimeMillis();
        RecommendationResponse<QueryResult> response = null;

        try {
            if(!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (collectionOptional.isPresent()) {
                Collection collectionModel = collectionOptional.get();
                Optional<Feature> signalsFeature = collectionModel.getFeature("signals");
                if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                    throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
                }
            }
            else{
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            // Validation of docId comes after the collection checks, as in getItemsForQuery.
            if(docId == null || docId.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument, "DocumentId should not be null or empty");
            }

            // Uses the shorter RecommenderQueryParams constructor that takes a document id instead
            // of a query and has no filters, aggregation rows or debug flag.
            RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, rows, collection, aggrType);
            LOG.debug("Input query parameters for queriesForItem are " + queryParams.toString());
            response = solrSearch.getQueriesFromSolr(queryParams);

        }
        catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        }
        finally {
            long endTime = System.currentTimeMillis();
            // Boxed as Long here, unlike the other endpoints; it is unboxed again when added to
            // the counter.
            Long totalTime = endTime - startTime;
            queriesForItemTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }

    /**
     * Returns documents related to the document docId. shinglesLimit and termsLimit are passed
     * through to the search with the aggregation and result row limits.
     */
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForItem")
    @com.codahale.metrics.annotation.Timed
    public RecommendationResponse<DocumentResult> getItemsForItem(
            @PathParam("collection") String collection,
            @QueryParam("docId") String docId,
            @QueryParam("shinglesLimit") @DefaultValue("20") int shinglesLimit,
            @QueryParam("termsLimit") @DefaultValue("30") int termsLimit,
            @QueryParam("aggrRows") @DefaultValue("100") int aggrRows,
            @QueryParam("rows") @DefaultValue("10") int rows,
            @QueryParam("aggrType") @DefaultValue("*") String aggrType
    ) throws RESTError {

        itemsForItemCounter.inc();
        long startTime = System.currentTimeMillis();
        RecommendationResponse<DocumentResult> response = null;
        try {
            if(!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (collectionOptional.isPresent()) {
                Collection collectionModel = collectionOptional.get();
                Optional<Feature> signalsFeature = collectionModel.getFeature("signals");
                if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                    throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
                }
            }
            else{
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            if(docId == null || docId.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument, "DocumentId should not be null or empty");
            }

            // The argument order is docId, aggrRows, rows, collection, shinglesLimit, termsLimit,
            // aggrType; several neighbouring arguments are ints, so swapping two of them still
            // compiles but changes the query.
            RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, aggrRows, rows, collection,
                    shinglesLimit, termsLimit, aggrType);
            LOG.debug("Input query parameters for itemsForItem are " + queryParams.toString());
            response = solrSearch.getItemsForItem(queryParams);

        }
        catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        }
        finally {
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            itemsForItemTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/relatedItems")
    @Timed
    @Override
    public RecommendationResponse<Map<String, Object>> getRelatedItems(
            @PathParam("collection") String collection,
            @QueryParam("item") String item,
            @QueryParam("type") @DefaultValue(SignalConstants.UNKNOWN) String type,
            @QueryParam("rows") @DefaultValue("10") int rows
    ) throws RESTError {

        relatedItemsCounter.inc();
        long startTime = System.currentTimeMillis();
        RecommendationResponse<Map<String, Object>> response = null;

        // The suffix is added only when missing, so both "products" and "products_signals_aggr"
        // resolve to "products_signals_aggr"; it runs before the try, so the not-found message
        // names the suffixed collection.
        if(!collection.endsWith(SIGNAL_AGGREGATION_SUFFIX)) {
            collection = collection + SIGNAL_AGGREGATION_SUFFIX;
        }

        try {
            if(!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist: " + collection);
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            // Here an absent collection model is the only model check; its features are not read.
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            if(item == null || item.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Item should not be null or empty");
            }

            // A new Recommender is built per request, and the Solr query URL for the collection is
            // resolved from the search cluster on every call.
            Recommender recommender = new Recommender();
            String solrQueryURL = SolrUtils.getSolrQueryURL(searchClusterComponent, collection);
            // Each related item is answered as the map of its fields.
            List<Map<String, Object>> items = new ArrayList<>();
            for (SolrResult result : recommender.getRelatedItems(item, type, collection, rows, solrSearch, solrQueryURL)) {
                items.add(result.getFields());
            }
            // The header is created empty and its total time is set in the finally block; the
            // third argument, passed as null, is left unset.
            response = new RecommendationResponse<>(new ResponseHeader(), items, null);

        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        }
        finally {
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            relatedItemsTimer.inc(totalTime);
            if(response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }

    /**
     * The graph of the item in the collection's aggregated signals, as GraphSON: see
     * EntityGraph.getGraph. direction is in, out or both (default); distance the number of hops
     * (at least 1). An item with no aggregated document gives an empty graph.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/graph")
    @Timed
    @Override
    public String graph(
            @PathParam("collection") String collection,
            @QueryParam("item") String item,
            @QueryParam("type") @DefaultValue(SignalConstants.UNKNOWN) String type,
            @QueryParam("direction") @DefaultValue("both") String direction,
            @QueryParam("distance") @DefaultValue("1") int distance
    ) throws RESTError {
        // Unlike relatedItems, the suffix is handled by SignalConstants and only collection
        // existence is checked, with no model or feature lookup.
        collection = SignalConstants.ensureAggregationSuffix(collection);
        if (!collectionComponent.hasCollection(collection)) {
            throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist: " + collection);
        }
        // graph has no call or time counters, and its errors are thrown directly rather than
        // inside a timed try block.
        if (item == null || item.isEmpty()) {
            throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Item should not be null or empty");
        }
        Direction graphDirection;
        try {
            // Parsed case-insensitively with Locale.ROOT so "In", "out" and "BOTH" all match the
            // Blueprints Direction enum regardless of the server locale; any other value gives 400
            // InvalidRequest.
            graphDirection = Direction.valueOf(direction.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.InvalidRequest, "direction must be in, out or both");
        }

        // Starts as an empty in-memory graph, which is what gets serialized when no seed document
        // is found.
        Graph graph = new TinkerGraph();
        // The item is looked up by id and type in the aggregated collection; only the first
        // returned document is used as the seed.
        List<SolrResult> seeds = solrSearch.getDocsByID(collection, Collections.singletonList(item), type);
        if (!seeds.isEmpty()) {
            // Math.max clamps distance so 0 or a negative value is treated as 1 hop.
            graph = new EntityGraph().getGraph(seeds.get(0), collection, solrSearch, graphDirection, Math.max(distance, 1));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // GraphSON is written to an in-memory buffer and decoded as UTF-8 to return the JSON
            // text; a write failure becomes a 500 that carries the cause.
            GraphSONWriter.outputGraph(graph, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    /**
     * Always answers 410 Gone with RecommendationPOST, so the method never returns normally.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    @Override
    public void postRecommendation() throws RESTError {
        throw new RESTError(Response.Status.GONE, RecommendationErrors.RecommendationPOST, "Posting to recommendations is not supported");
    }
}
