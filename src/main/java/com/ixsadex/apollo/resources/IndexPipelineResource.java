/*
 * Exposes REST endpoints that take documents posted for a pipeline and a collection as CSV, JSON,
 * other raw bytes or ready-made pipeline documents, and run them through the index pipeline. Raw
 * bodies are turned into PipelineDocument iterators either by a parsing stage, chosen by stageId
 * or by a per-format default config built in the constructor, or, with skipParsing, by wrapping
 * the whole body as one document. Every endpoint then goes through indexWithCallback, which checks
 * the pipeline and collection, writes the documents into an exchange and returns the pipeline's
 * output. Each request context carries this resource's own EventBus, and a registered handler
 * re-indexes DocumentsEvents into the collection and pipeline named in that context's properties.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.CountingStageCallback;
import com.ixsadex.apollo.pipeline.DocumentsEvent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.DebugCollectingStageCallback;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineCache;
import com.ixsadex.apollo.pipeline.index.IndexPipelineExchange;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigCache;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentCollector;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.ParsingStage;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("index-pipelines")
@Path("/index-pipelines")
public class IndexPipelineResource extends AbstractPipelineResource implements IndexPipelineClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(IndexPipelineResource.class);
  /**
   * Jersey injects these request-scoped objects; the Provider fields let each call fetch the
   * current request's context and response rather than one fixed at injection time.
   */
  @Context
  private ExtendedUriInfo uriInfo;
  @Context
  private ServletContext servletContext;
  @Context
  private Provider<ContainerRequestContext> containerRequest;
  @Context
  private Provider<HttpServletResponse> containerResponse;

  public ExtendedUriInfo getUriInfo() {
    return uriInfo;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Resolves the provider on each call, so the result belongs to whichever request is being served
   * on that call.
   */
  public ContainerRequestContext getRequest() {
    return containerRequest.get();
  }

  public HttpServletResponse getResponse() {
    return containerResponse.get();
  }

  /**
   * Tells the base class which client interface these endpoints implement.
   */
  @Override
  protected Class<? extends AbstractPipelineClientResource> getClientInterface() {
    return IndexPipelineClientResource.class;
  }

  private final CollectionComponent collectionComponent;
  private final IndexCamelPipeline indexCamelPipeline;
  private final MetricRegistry metricRegistry;
  /**
   * Used by indexWithCallback to look up pipelines by id; the debug endpoint checks existence
   * through the base class's store instead.
   */
  private final IndexPipelineCache pipelineCache;
  /**
   * Holds stage configs looked up by the optional stageId query parameter in parseWithStage.
   */
  private final IndexStageConfigCache stageCache;
  /**
   * The same mapper handed to the base class; used for JSON reading, tree conversion and
   * re-serialising JSON objects.
   */
  private final ObjectMapper objectMapper;

  /**
   * One instance shared by every request; the four index endpoints pass it so pipeline stages
   * report into the metric registry, while the debug endpoint and the event handler pass their own
   * or none.
   */
  private final CountingStageCallback<PipelineDocument> countingCallback;

  /**
   * EventBus subscriber that feeds documents from a DocumentsEvent into a second pipeline and
   * collection, both named in the event's context.
   */
  private class DocumentsHandler {
    @Subscribe
    public void process(DocumentsEvent documentsEvent) {
      PipelineContext pipelineContext = documentsEvent.getContext();
      String collection = pipelineContext.getProperty("eventsCollection");
      // Returns silently unless the context names both a target collection and a target pipeline;
      // createPipelineContext only sets these when both query parameters were given.
      if (collection == null) {
        return;
      }
      String pipelineId = pipelineContext.getProperty("eventsPipeline");
      if (pipelineId == null) {
        return;
      }
      List<PipelineDocument> docs = documentsEvent.asList();
      if (docs.isEmpty()) {
        return;
      }
      // Defaults to false; indexWithCallback stores a "simulate" entry in the context it is given,
      // so a context that passed through it carries the originating request's flag.
      boolean simulate = false;
      if (pipelineContext.getProperty("simulate") != null) {
        simulate = pipelineContext.getProperty("simulate");
      }
      Set<String> types = pipelineContext.getProperty("eventTypes");
      // A missing set means every event type is accepted; with eventTypes "add,update" only events
      // whose type is "add" or "update" pass.
      if (types != null && !types.contains(documentsEvent.getType())) {
        return;
      }
      try {
        // Passes no context and no callback, so indexWithCallback builds a fresh exchange context
        // and uses the default callback, and the async flag is set to false.
        indexWithCallback(pipelineId, collection, false, simulate, docs.iterator(), null, null);
      } catch (IOException | RESTError e1) {
        // Errors are logged and swallowed so a failed re-index does not propagate into the code
        // that posted the event.
        LOG.warn("DocumentsEvent processing failed, ignoring.", e1);
      }
    }
  }

  /**
   * A single handler instance, registered once on the bus in the constructor.
   */
  private final DocumentsHandler docsHandler = new DocumentsHandler();
  private final EventBus eventBus;
  /**
   * Fallback parsing configs keyed by config class, used when no stageId is given; it is filled
   * only for the CSV, JSON and Tika configs, so any other class makes parseWithStage answer 500.
   */
  private final Map<Class<? extends StageConfig>, StageConfig> defaultConfigs = new HashMap<>();

  @Inject
  public IndexPipelineResource(IndexCamelPipeline indexCamelPipeline,
                               IndexPipelineStore pipelineStore,
                               IndexPipelineCache pipelineCache,
                               IndexStageConfigCache stageCache,
                               CollectionComponent collectionComponent,
                               ObjectMapper mapper,
                               ServiceInstanceFactory serviceFactory,
                               ClientComponent clientComponent,
                               MetricRegistry metricRegistry) throws Exception {
    // The base class receives the pipeline and store, and supplies the validator used below to
    // build default stage configs.
    super(indexCamelPipeline, pipelineStore, mapper, serviceFactory, clientComponent);
    this.collectionComponent = collectionComponent;
    this.indexCamelPipeline = indexCamelPipeline;
    this.metricRegistry = metricRegistry;
    this.pipelineCache = pipelineCache;
    this.stageCache = stageCache;
    this.objectMapper = mapper;

    this.countingCallback = new CountingStageCallback<>(this.metricRegistry);

    // Default configs are built once here and shared across requests, so parseWithStage never
    // rebuilds them.
    defaultConfigs.put(CsvParsingConfig.class, validator.newDefaultStageConfig(CsvParsingConfig.class));
    defaultConfigs.put(JsonParsingConfig.class, validator.newDefaultStageConfig(JsonParsingConfig.class));
    defaultConfigs.put(TikaParsingConfig.class, validator.newDefaultStageConfig(TikaParsingConfig.class));

    // Guava's EventBus delivers events on the posting thread, so a DocumentsEvent re-index runs
    // synchronously inside whatever posted it.
    this.eventBus = new EventBus();
    this.eventBus.register(docsHandler);
  }

  /**
   * Handles text/csv bodies; each CSV row is expected to become a document through the CSV parsing
   * stage unless skipParsing is set.
   */
  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes("text/csv")
  @Produces({"application/vnd.ixsadex-document", "application/json", "application/vnd.solr-document; qs=0.9"})
  public List<PipelineDocument> indexCsv(
      @PathParam("id") String pipelineId,
      @PathParam("collection") String collectionId,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      @QueryParam("stageId") String stageId,
      @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
      @Context RequestParams params,
      InputStream entityStream) throws RESTError, IOException {
    // The context is built before parsing, but parseWithStage uses its own fresh context, so event
    // and Solr parameters only reach the indexing run.
    final PipelineContext pipelineContext = createPipelineContext(eventsCollection, eventsPipeline, eventTypes, params);
    final Iterator<PipelineDocument> documents;
    // With skipParsing the whole body becomes the content bytes of one new document and no parsing
    // stage runs.
    if (skipParsing) {
      PipelineDocument doc = PipelineDocument.newDocument();
      doc.setContent(IOUtils.toByteArray(entityStream));
      documents = Iterators.singletonIterator(doc);
    } else {
      documents = parseWithStage(Optional.fromNullable(stageId), entityStream, CsvParsingConfig.class);
    }
    Iterator<PipelineDocument> docsOut = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
        simulate, documents, pipelineContext, countingCallback);
    // With echo false the response body is null and the output iterator is not read here.
    return echo ? Lists.newArrayList(docsOut) : null;
  }

  /**
   * Handles JSON bodies holding one object or an array of objects; each object is indexed in its
   * own indexWithCallback run, and outputs are gathered in order.
   */
  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/json", "text/json"})
  @Produces({"application/vnd.ixsadex-document", "application/json", "application/vnd.solr-document; qs=0.9"})
  public List<PipelineDocument> indexJson(
      @PathParam("id") String pipelineId,
      @PathParam("collection") String collectionId,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      @QueryParam("stageId") String stageId,
      @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
      @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
      @Context RequestParams params,
      InputStream entityStream) throws RESTError, IOException {
    PipelineContext ctx = createPipelineContext(eventsCollection, eventsPipeline, eventTypes, params);
    List<PipelineDocument> docsOut = new ArrayList<>();
    if (skipParsing) {
      PipelineDocument doc = PipelineDocument.newDocument();
      doc.setContent(IOUtils.toByteArray(entityStream));

      Iterator<PipelineDocument> docsIn = Iterators.singletonIterator(doc);
      Iterator<PipelineDocument> docsOutIterator = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
          simulate, docsIn, ctx, countingCallback);
      // When not echoing, getLast still drains the output iterator so every document is pulled
      // through before the next one is sent.
      if (echo)
        Iterators.addAll(docsOut, docsOutIterator);
      else
        Iterators.getLast(docsOutIterator, null);
    } else {
      // A body with no tokens yields no iterations and an empty (or null) response.
      Iterator<Map<String, Object>> jsonNodes = parseOneOrManyJsonObjects(entityStream, new TypeReference<Map<String,Object>>(){});
      while(jsonNodes.hasNext()) {
        Iterator<PipelineDocument> parsedDocs;
        Map<String,Object> jsonDoc = jsonNodes.next();
        // Treats the object as an already-serialised PipelineDocument when all of its keys belong
        // to PipelineDocument.JSON_FIELD_SET; one key outside the set sends it to the JSON parsing
        // stage instead, and an empty object {} passes this test.
        if (autoDetectFormat && Sets.difference(jsonDoc.keySet(), PipelineDocument.JSON_FIELD_SET).isEmpty()) {
          try {
            // The map is turned into a tree and bound to PipelineDocument; if binding fails, the
            // catch below falls back to the JSON parsing stage.
            ObjectNode existing = objectMapper.valueToTree(jsonDoc);
            parsedDocs= Iterators.singletonIterator(objectMapper.readValue(existing, PipelineDocument.class));
          } catch(JsonParseException | JsonMappingException e) {
            byte[] jsonBytes = objectMapper.writeValueAsBytes(jsonDoc);
            parsedDocs = parseWithStage(Optional.fromNullable(stageId), new ByteArrayInputStream(jsonBytes), JsonParsingConfig.class);
          }
        } else {
          // The parsing stage reads a stream, so the already-read map is serialised back to bytes
          // for it.
          byte[] jsonBytes = objectMapper.writeValueAsBytes(jsonDoc);
          parsedDocs = parseWithStage(Optional.fromNullable(stageId), new ByteArrayInputStream(jsonBytes), JsonParsingConfig.class);
        }
        Iterator<PipelineDocument> docsOutIterator = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
                simulate, parsedDocs, ctx, countingCallback);
        if (echo)
          Iterators.addAll(docsOut, docsOutIterator);
        else
          Iterators.getLast(docsOutIterator, null);
      }
    }
    return echo ? docsOut : null;
  }


  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document", "application/json", "application/vnd.solr-document; qs=0.9"})
  public List<PipelineDocument> indexBytes(
      @PathParam("id") String pipelineId,
      @PathParam("collection") String collectionId,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      @QueryParam("stageId") String stageId,
      @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
      @Context RequestParams params,
      InputStream entityStream) throws RESTError, IOException {
    PipelineContext ctx = createPipelineContext(eventsCollection, eventsPipeline, eventTypes, params);
    Iterator<PipelineDocument> documents;
    if (skipParsing) {
      PipelineDocument doc = PipelineDocument.newDocument();
      doc.setContent(IOUtils.toByteArray(entityStream));
      documents = Iterators.singletonIterator(doc);
    } else {
      // The Tika default applies unless stageId names another config assignable to
      // TikaParsingConfig.
      documents = parseWithStage(Optional.fromNullable(stageId), entityStream, TikaParsingConfig.class);
    }
    Iterator<PipelineDocument> docsOut = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
        simulate, documents, ctx, countingCallback);
    return echo ? Lists.newArrayList(docsOut) : null;
  }

  /**
   * The body is already deserialised into pipeline documents by the JAX-RS entity provider, so no
   * parsing stage runs.
   */
  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document", "application/json", "application/vnd.solr-document; qs=0.9"})
  public List<PipelineDocument> indexPipelineDocument(
      @PathParam("id") String pipelineId,
      @PathParam("collection") String collectionId,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      List<PipelineDocument> documents,
      @Context RequestParams params) throws RESTError, IOException {
    PipelineContext ctx = createPipelineContext(eventsCollection, eventsPipeline, eventTypes, params);
    Iterator<PipelineDocument> docsOut = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
        simulate, documents.iterator(), ctx, countingCallback);
    return echo ? Lists.newArrayList(docsOut) : null;
  }

  /**
   * Runs documents through the pipeline with a DebugCollectingStageCallback and returns the
   * pipeline's stages alongside the collected output.
   */
  @Override
  @POST
  @Path("{id}/collections/{collection}/debug")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document", "application/json", "application/vnd.solr-document; qs=0.9"})
  public IndexPipelineClientResource.IndexPipelineDebugResponse debugPipelineDocument(
      @PathParam("id") String pipelineId,
      @PathParam("collection") String collectionId,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      List<PipelineDocument> documents,
      @Context RequestParams params) throws RESTError, IOException {
    IndexPipelineClientResource.IndexPipelineDebugResponse response = new IndexPipelineClientResource.IndexPipelineDebugResponse();
    // Existence is checked in the base class store, while indexWithCallback looks the same id up
    // again in pipelineCache.
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = store.getItem(pipelineId);
    if (pipeline.isPresent()) {
      response.stages = pipeline.get().getStages();
      PipelineContext ctx = createPipelineContext(eventsCollection, eventsPipeline, eventTypes, params);
      DebugCollectingStageCallback callback = new DebugCollectingStageCallback();
      Iterator<PipelineDocument> docsOut = indexWithCallback(pipelineId, collectionId, bufferDocsForSolr,
              simulate, documents.iterator(), ctx, callback);
      // The output is drained fully before finish is called, so the callback has seen every stage
      // before its collected output is read.
      callback.finish(Lists.newArrayList(docsOut));
      response.output = callback.getCollectedOutput();
      return response;
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownPipeline, "Pipeline '" + pipelineId + "' does not exist");
    }
  }

  /**
   * Builds a context tied to this resource's EventBus; the event properties are set only when both
   * eventsCollection and eventsPipeline are non-null.
   */
  protected PipelineContext createPipelineContext(String eventsCollection, String eventsPipeline,
                                                  String eventTypes, RequestParams params) {
    PipelineContext ctx = new PipelineContext(eventBus);
    if (eventsCollection != null && eventsPipeline != null) {
      ctx.setProperty("eventsCollection", eventsCollection);
      ctx.setProperty("eventsPipeline", eventsPipeline);
      if (eventTypes != null && !eventTypes.trim().isEmpty()) {
        Set<String> types = new HashSet<String>();
        // Splits on runs of whitespace or commas, so "add, update  delete" gives {add, update,
        // delete}; a leading separator such as " add" also adds an empty-string entry.
        types.addAll(Arrays.asList(eventTypes.split("[\\s,]+")));
        ctx.setProperty("eventTypes", types);
      }
    }
    // Request parameters are stored under "solrParams" for stages to read.
    if (params != null)
      ctx.setProperty("solrParams", params);
    return ctx;
  }

  /**
   * Accepts either a single JSON object or an array, peeking at the first token to decide; an
   * empty stream gives an empty iterator and any other first token raises IOException.
   */
  protected <T> Iterator<T> parseOneOrManyJsonObjects(InputStream is, TypeReference<T> typeRef) throws IOException {
    JsonParser jsonParser = objectMapper.getJsonFactory().createJsonParser(is);
    JsonToken firstToken = jsonParser.nextToken();
    if (firstToken == null) {
      return Iterators.emptyIterator();
    }

    Iterator<T> objects;
    if (firstToken.equals(JsonToken.START_ARRAY)) {
      // The parser is already past START_ARRAY, and readValuesAs reads the following values as a
      // sequence of typeRef objects.
      objects = jsonParser.readValuesAs(typeRef);
    } else if (firstToken.equals(JsonToken.START_OBJECT)) {
      T object = jsonParser.readValueAs(typeRef);
      objects = Iterators.singletonIterator(object);
    } else {
      throw new IOException("Expected JSON object or array of JSON objects");
    }
    return objects;
  }

  /**
   * Chooses a parsing stage config and runs it over the whole input, returning the documents it
   * emitted.
   */
  protected Iterator<PipelineDocument> parseWithStage(Optional<String> stageId, InputStream entityStream,
                                                      Class<? extends StageConfig> stageConfigClazz)
      throws RESTError {
    ItemReadStore.ItemAndVersion<StageConfig> stageConfigItemAndVersion;
    if (stageId.isPresent())
      stageConfigItemAndVersion = stageCache.getItem(stageId.get());
    else
      stageConfigItemAndVersion = ItemReadStore.ItemAndVersion.absent();

    final StageConfig config;
    if (stageConfigItemAndVersion.isPresent()) {
      // A stageId whose config is the wrong kind, for example a Tika config sent with a CSV body,
      // gives 400 rather than being run.
      if (!stageConfigClazz.isAssignableFrom(stageConfigItemAndVersion.get().getClass())) {
        throw new RESTError(
            Response.Status.BAD_REQUEST,
            Errors.General,
            "Index stage with id='" + stageId.get() + "' is not a " + stageConfigClazz + " stage");
      } else {
        config = stageConfigItemAndVersion.get();
      }
    } else {
      // Without a stageId, or when the id is not in the cache, the per-format default from the
      // constructor is used.
      config = defaultConfigs.get(stageConfigClazz);
      if (config == null) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
            "Could not get default " + stageConfigClazz + " stage");
      }
    }

    // Resolves the live stage for the config from the Camel pipeline; 404 if there is none, 400 if
    // it is not a ParsingStage.
    Optional<IndexStage<? extends StageConfig>> stageOptional = indexCamelPipeline.getStage(config);
    if (stageOptional.isPresent()) {
      if (stageOptional.get() instanceof ParsingStage) {
        // The collector gathers every document the stage emits, so the entire input is parsed into
        // memory before indexing starts.
        PipelineDocumentCollector collector = new PipelineDocumentCollector();
        try {
          // returns either individual documents, expands the set of documents, or ignores the original document
          // (e.g. given a zip file, would output all of the child documents, given a csv, would output all the rows)
          ((ParsingStage) stageOptional.get()).parse(entityStream, Optional.absent(), Collections.<String,Object>emptyMap(), Optional.absent(),
              new PipelineContext(eventBus), config, collector, IndexCamelPipeline.DEFAULT_CALLBACK);
        } catch (IOException e) {
          // Parsing I/O failures become a 500 with the cause attached.
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error parsing the data", e);
        }
        return collector.getDocuments().listIterator(); // return iterator of parsed documents
      } else {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
            "Stage " + config.getType() + " is not a parsing stage");
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Stage " + config.getType() + " was not found");
    }
  }

  /**
   * Shared path for every endpoint and the event handler: validates ids, prepares the exchange and
   * returns the pipeline's output iterator.
   */
  public Iterator<PipelineDocument> indexWithCallback(String pipelineId, String collectionId, Boolean bufferDocsForSolr,
                                                     Boolean simulate, Iterator<PipelineDocument> documents, PipelineContext context,
                                                      StageCallback<PipelineDocument> callback) throws RESTError, IOException {
    // The pipeline is checked before the collection, so when both ids are unknown the caller gets
    // the unknown-pipeline 404.
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = pipelineCache.getItem(pipelineId);
    if (pipeline.isPresent()) {
      Optional<Collection> collection = collectionComponent.getCollection(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
      }

      ((AbstractCamelPipeline)indexCamelPipeline).ensurePipeline(pipeline.get());

      // These parameters go both into the exchange context and to sendToPipeline; "async" is added
      // only when bufferDocsForSolr was supplied, so null leaves it absent.
      Map<String, Object> requestParams = new HashMap<>();
      requestParams.put("collection", collectionId);
      if (bufferDocsForSolr!= null) requestParams.put("async", bufferDocsForSolr);
      requestParams.put("simulate", simulate);

      // A null callback, as from the event handler, falls back to the pipeline's default callback.
      if (callback == null) callback = IndexCamelPipeline.DEFAULT_CALLBACK;

      try {
        IndexPipelineExchange ex = new IndexPipelineExchange(callback, metricRegistry);
        // A caller's context replaces the exchange's own, so its event and Solr properties travel
        // with the documents; the request parameters are then set on it.
        if (context!= null) ex.setContext(context);
        ex.getContext().setProperties(requestParams);
        // All input documents are written into the exchange before anything is sent, which
        // consumes the input iterator fully.
        while (documents.hasNext()) {
          PipelineDocument doc = documents.next();
          ex.write(doc);
        }
        return ((AbstractCamelPipeline)indexCamelPipeline).sendToPipeline(pipeline.get(), ex, requestParams);
      } catch (Exception e) {
        // Any failure inside this block, including writing documents and sending, is reported as a
        // 500 pipeline runtime error.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, e);
      }

    } else {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownPipeline, "Unknown pipeline " + pipelineId);
    }
  }

}
