package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The messages of one pipeline run, handed from stage to stage inside the Camel exchange. A stage
 * reads the messages left by the previous one (hasNext/next) and writes its own (write); finish
 * makes the written messages the ones the next stage reads. Also carries the run's context,
 * callback, metrics and the config of the stage about to run.
 */
public abstract class AbstractPipelineExchange<M> implements PipelineExchange<M> {

  /**
   * A linked list, so next takes from the head cheaply. Reading a message removes it.
   */
  private final LinkedList<M> input = new LinkedList<>();
  private final List<M> output = new ArrayList<>();
  private final StageCallback<M> callback;
  private final MetricRegistry metrics;
  /**
   * Starts as an empty context, never null, unless it is replaced with null.
   */
  private PipelineContext context = new PipelineContext();
  private StageConfig stageConfig;

  /**
   * The given messages are written, so they are read once finish has run (sendToPipeline does so).
   */
  @SafeVarargs
  protected AbstractPipelineExchange(StageCallback<M> callback, MetricRegistry metrics, M... messages) {
    this.callback = callback;
    this.metrics = metrics;
    // The messages go to the output, so hasNext stays false until finish runs.
    for (M message : messages) {
      write(message);
    }
  }

  @Override
  public boolean hasNext() {
    return !input.isEmpty();
  }

  @Override
  public M next() {
    // LinkedList.removeFirst throws NoSuchElementException when nothing is left, so check hasNext
    // first.
    return input.removeFirst();
  }

  @Override
  public void write(M message) {
    output.add(message);
  }

  /**
   * Appends the written messages to the ones still unread.
   */
  public void finish() {
    // Written messages queue behind unread ones in write order. A second finish with nothing
    // written changes nothing.
    input.addAll(output);
    output.clear();
  }

  public StageCallback<M> getCallback() {
    return callback;
  }

  public MetricRegistry getMetrics() {
    return metrics;
  }

  public PipelineContext getContext() {
    return context;
  }

  public void setContext(PipelineContext context) {
    this.context = context;
  }

  public StageConfig getStageConfig() {
    return stageConfig;
  }

  public void setStageConfig(StageConfig stageConfig) {
    this.stageConfig = stageConfig;
  }
}
