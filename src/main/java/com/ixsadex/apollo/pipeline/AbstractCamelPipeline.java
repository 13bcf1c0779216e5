/*
 * Builds and manages Camel routes that run a pipeline's stages in order over one exchange object
 * carrying the messages. Stages are registered into three maps keyed by config type or config
 * class. registerPipeline turns a pipeline's stage configs into a route, resolving StageRef
 * entries through the config store. In that route each step first stamps the stage config and its
 * index onto the exchange, then either invokes the matching stage or marshals out to an escape
 * endpoint and resumes from a return endpoint. sendToPipeline pushes an exchange synchronously
 * into the route's direct endpoint and returns the resulting body. init starts the shared Camel
 * context and close stops it.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.index.config.route.CamelEscapeRouteConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * M is the message type, E the exchange that carries the messages through the route, and S the
 * stage type kept in the registry. All three maps are filled only through registerStage.
 */
public abstract class AbstractCamelPipeline<M, E extends AbstractPipelineExchange<M>, S extends AbstractStage<M, E, ? extends StageConfig>> implements StageRegistry<S> {

  private static final Logger         LOG                      = LoggerFactory.getLogger(AbstractCamelPipeline.class);
  public static final String          PIPELINE_CONTEXT_PROPERTY = "context";
  public static final String          REQUEST_PARAMS_PROPERTY  = "requestParams";

  private final CamelContext          context                  = new DefaultCamelContext(new ConcurrentRegistry());
  /**
   * Built from context during field initialisation, so this declaration has to stay after context.
   */
  private final ProducerTemplate      producerTemplate         = context.createProducerTemplate();
  private final MetricRegistry        globalMetricRegistry;
  private final ObjectMapper          objectMapper;
  private final Class<E>              exchangeClass;
  final Map<String, Class<? extends AbstractStage>> typeToStageMap;
  /**
   * Keyed by the exact config class, which is what getStage looks up with stageConfig.getClass().
   */
  final Map<Class<? extends StageConfig>, S> stageConfigToStageMap;
  final Map<String, Class<? extends StageConfig>> typeToStageConfigMap;
  private final ItemReadStore<StageConfig>    stageConfigCache;

  public AbstractCamelPipeline(ObjectMapper objectMapper, Set<S> stages, Class<E> exchangeClass, MetricRegistry globalMetricRegistry,
      ItemReadStore<StageConfig> stageConfigCache) {
    this.exchangeClass = exchangeClass;
    this.globalMetricRegistry = globalMetricRegistry;
    this.stageConfigCache = stageConfigCache;
    this.objectMapper = objectMapper;
    typeToStageMap = new HashMap<>(stages.size());
    typeToStageConfigMap = new HashMap<>(stages.size());
    stageConfigToStageMap = new HashMap<>(stages.size());
    // Stages are registered one by one; a later stage with the same config type replaces an
    // earlier one in every map.
    for (S stage: stages) {
      registerStage(stage);
    }
    LOG.info("Got stages: "+stages+" of types \n"+typeToStageConfigMap+" \n"+typeToStageMap);
  }

  private String getStageType(S stage) {
    return StageConfig.getType(stage.getStageConfigClass());
  }

  public void init() throws Exception {
    context.start();
  }

  public void close() throws Exception {
    context.stop();
  }

  public CamelContext getContext() {
    return context;
  }

  @Override
  public void registerStage(S stage) {
    // The type string comes from the stage's config class, so two stages sharing a config class
    // collide and the last registered one wins.
    String t = this.getStageType(stage);
    typeToStageMap.put(t,stage.getClass());
    typeToStageConfigMap.put(t,stage.getStageConfigClass());
    stageConfigToStageMap.put(stage.getStageConfigClass(), stage);
  }

  @Override
  public Optional<S> getStage(final StageConfig stageConfig) {
    // The lookup matches the exact runtime class only, so a config whose class was never
    // registered, including a subclass of a registered one, yields absent.
    return Optional.fromNullable(stageConfigToStageMap.get(stageConfig.getClass()));
  }

  public Set<String> getStageConfigTypes() {
    // Returns the map's live key set rather than a snapshot.
    return typeToStageConfigMap.keySet();
  }

  public void registerPipeline(final Pipeline pipeline) throws Exception {
    final String routeId = this.getRouteIdForPipeline(pipeline);
    // Camel calls configure when the builder is added to the context, so an UnknownStageException
    // thrown inside it surfaces from addRoutes below.
    RouteBuilder builder = new RouteBuilder() {
      @Override
      public void configure() throws Exception {
        RouteDefinition def = from(getEndpointUriForPipeline(pipeline));
        def.routeId(routeId);

        // A pipeline without stages still gets a no-op processor so its route has a step.
        if (pipeline.getStages().size() == 0) {
          def.process(NoOpProcessor.INSTANCE);
        } else {
          int idx = 0;
          // StageRef entries are resolved once here, when the route is built, not for each
          // message.
          for (final StageConfig initialStageConfig: pipeline.getStages()) {
            final StageConfig stageConfig;
            // A final per-iteration copy is needed so the anonymous processor can capture it. The
            // index counts every entry in the list, escape configs included.
            final int stageIdx = idx++;
            if (initialStageConfig instanceof StageRef) {
              stageConfig = dereference((StageRef) initialStageConfig);
            } else {
              stageConfig = initialStageConfig;
            }

            Optional<S> stage = getStage(stageConfig);

            if (!stage.isPresent()) {
              // A missing stage aborts building the whole route rather than skipping the step.
              throw new UnknownStageException("AbstractStage with id '"+stageConfig.getId()+"' does not exist in registry");
            }
            // AbstractStage.process reads its config from the exchange, so this processor must
            // come before each stage's processor. It passes the dereferenced config, not the
            // StageRef.
            def.process(new Processor() {
              @Override
              public void process(Exchange exchange) throws Exception {
                E ourExchange = exchange.getIn().getBody(exchangeClass);
                ourExchange.setStageConfig(stageConfig); // This should always be the most derefed form of this stage
                ourExchange.getContext().setProperty("stageIndex", stageIdx);
              }
            });

            // For escape configs no stage processor is added; the body is marshalled and sent out.
            // When a return URI is set, the following steps hang off a new consumer. For [A,
            // escape(out=x, return=y), B] the result is direct → A → marshal → x, and then y →
            // unmarshal → B. The second definition gets no routeId here.
            if (stageConfig instanceof CamelEscapeRouteConfig) {
              CamelEscapeRouteConfig config = (CamelEscapeRouteConfig) stageConfig;
              if (config.getEscapeUri() != null) {
                def.marshal(getDataFormat());
                def.to(config.getEscapeUri());
              }
              if (config.getReturnUri() != null) {
                // Restart with new from endpoint
                def = from(config.getReturnUri());
                def.unmarshal(getDataFormat());
              }
            } else {
              def.process(stage.get());
            }
          }
        }

      }
    };
    LOG.info("Adding new route {}", routeId);
    getContext().addRoutes(builder);
  }

  /**
   * Synchronized so that concurrent callers check for the route id and add the route only one at a
   * time.
   */
  public synchronized void ensurePipeline(final Pipeline pipeline) {
    final String routeId = this.getRouteIdForPipeline(pipeline);
    Route route = context.getRoute(routeId);
    if (route == null) {
      try {
        this.registerPipeline(pipeline);
      } catch (Exception e) {
        // Checked failures, including UnknownStageException, are rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  public void pausePipeline(final Pipeline pipeline) throws Exception {
    context.suspendRoute(this.getRouteIdForPipeline(pipeline));
  }

  public void resumePipeline(final Pipeline pipeline) throws Exception {
    context.resumeRoute(this.getRouteIdForPipeline(pipeline));
  }

  public void removePipeline(final String pipelineId) throws Exception {
    // The route is stopped before removal, because Camel removes only stopped routes.
    context.stopRoute(this.getRouteIdForPipelineId(pipelineId));
    context.removeRoute(this.getRouteIdForPipelineId(pipelineId));
  }

  public void removePipeline(final Pipeline pipeline) throws Exception {
    context.stopRoute(this.getRouteIdForPipeline(pipeline));
    context.removeRoute(this.getRouteIdForPipeline(pipeline));
  }

  public void refreshPipeline(final Pipeline pipeline) throws Exception {
    this.registerPipeline(pipeline);
  }

  public E sendToPipeline(final Pipeline pipeline, final E ourExchange, final Map<String,Object> requestParams) throws Exception {
    ourExchange.finish();

    // InOut makes the send wait for the route to finish and return the exchange with its final
    // body.
    Exchange exchange = producerTemplate.send(getEndpointUriForPipeline(pipeline), ExchangePattern.InOut, new Processor() {
      @Override
      public void process(Exchange exchange) throws Exception {
        // Request parameters travel as an exchange property under REQUEST_PARAMS_PROPERTY,
        // separate from the body.
        exchange.setProperty(REQUEST_PARAMS_PROPERTY, requestParams);
        exchange.getIn().setBody(ourExchange, exchangeClass);
      }
    });

    // Route failures are rethrown to the caller instead of returning a partial body.
    if (exchange.isFailed()) {
      throw exchange.getException();
    }

    return exchange.getIn().getBody(exchangeClass);
  }

  /**
   * Runs a single stage directly, outside Camel, with a fresh PipelineContext whose properties are
   * the request parameters. The given config is used as is, with no StageRef resolution.
   */
  public <SC extends StageConfig> void sendToStage(final Stage<M, ?, SC> stage, final SC stageConfig, final M message, final StageCallback<M> callback, final Map<String,Object> requestParams, final PipelineCollector<M> collector) throws Exception {
    PipelineContext context = new PipelineContext();
    context.setProperties(requestParams);
    stage.process(message, context, stageConfig, collector, callback);
  }

  public String getEndpointUriForPipeline(Pipeline pipeline) {
    return "direct://" + getRouteIdForPipeline(pipeline) + "?block=true&timeout=30000";
  }

  public String getRouteIdForPipeline(Pipeline pipeline) {
    return getRouteIdForPipelineId(pipeline.id.get());
  }

  public String getRouteIdForPipelineId(String pipelineId) {
    return "route-" + getPipelineType() + "-" + pipelineId;
  }

  public Class<? extends StageConfig> getStageConfigForType(String type) {
    return typeToStageConfigMap.get(type);
  }


  public Collection<String> getStageTypes() {
    return typeToStageMap.keySet();
  }

  abstract public String getPipelineType();

  abstract public DataFormat getDataFormat();

  /**
   * Looks the referenced config up by id and throws if it is absent. Then it overlays the ref's
   * stage params and, when needed, its skip flag, and returns a new config object.
   */
  public StageConfig dereference(StageRef stageRef) throws UnknownStageException {
    ItemReadStore.ItemAndVersion<StageConfig> newStageConfig = stageConfigCache.getItem(stageRef.getId().get());

    if (!newStageConfig.isPresent()) {
      throw new UnknownStageException("Stage with id " + stageRef.getId() + " was not found");
    }
    // add stage params from the stage ref
    StageConfig sc = newStageConfig.get();
    if (!stageRef.getStageParams().isEmpty()) {
      try {
        sc = addOrReplaceProperties(sc, stageRef.getStageParams());
      } catch (IOException e) {
        throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
      }
    }

    // Skip is copied only to turn skipping on. A ref with skip false never clears skip true on the
    // stored config.
    if (stageRef.getSkip() && ! sc.getSkip()) {
      //copy skip into stageConfig
      try {
        sc = addOrReplaceProperties(sc, Collections.singletonMap("skip", (Object) stageRef.getSkip()));
      } catch (IOException e) {
        throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
      }
    }

    return sc;
  }

  /**
   * Serialises the config to a JSON object and overwrites its top-level fields with the given map
   * before reading it back. Example: {"id":"s1","skip":false} plus {"skip":true} becomes
   * {"id":"s1","skip":true}. A nested object value replaces the old one whole, with no deep merge.
   */
  public StageConfig addOrReplaceProperties(StageConfig stageConfig, Map<String, Object> properties) throws IOException {
    ObjectNode original = (ObjectNode) objectMapper.valueToTree(stageConfig);
    JsonNode newNode = objectMapper.valueToTree(properties);
    original.putAll((ObjectNode) newNode);
    return objectMapper.readValue(original, StageConfig.class);
  }


  /**
   * Checked exception used when a stage or a referenced stage config cannot be found.
   */
  public static class UnknownStageException extends Exception {
    public UnknownStageException(String s) {
      super(s);
    }
  }
}
