/*
 * Parses JSON with Solr's JsonRecordReader, splitting records at a configured path and mapping
 * fields by rules turned into Solr mapping strings. parse uses the synchronous path: each record
 * becomes a document with id parentId#n and inherited parent fields, written at once to the
 * collector. parseStreaming instead runs the reader on a pooled thread feeding a bounded queue and
 * returns an iterator that drains it. A failure on the reader thread is carried to the consumer
 * through shared state. close shuts the executor down.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;

import org.apache.solr.common.util.JsonRecordReader;

@Stage
public class JsonParsingStage
    extends AbstractParsingStage<JsonParsingConfig>
    implements ParsingStage<JsonParsingConfig>
{
  /**
   * A cached pool with threads named json-parser-N; in this class only parseStreaming submits work
   * to it.
   */
  final ExecutorService executor;

  @Inject
  public JsonParsingStage(final ExecutorComponent executorComponent) {
    this.executor = executorComponent.newCachedThreadPool("json-parser-%d");
  }

  @Override
  public Class<JsonParsingConfig> getStageConfigClass() {
    return JsonParsingConfig.class;
  }

  @Override
  public void parse(final InputStream entityStream, final Optional<String> entityId,
                    final Map<String, String> entityMetadata, final Optional<PipelineDocument> originalDocument,
                    final PipelineContext context, final JsonParsingConfig stageConfig,
                    final PipelineCollector<PipelineDocument> collector, final StageCallback<PipelineDocument> callback)
    throws IOException
  {
    // Build the JSON mappings rules from the config
    final List<String> mappings = new ArrayList<>(stageConfig.getMappingRules().size());
    // One mapping string per rule, in configured order.
    for(JsonParsingConfig.JsonMappingRule mappingRule : stageConfig.getMappingRules())
      mappings.add(mappingRule.toSolrJsonMappingString());

    parseNonStreaming(stageConfig.getSplitPath(), mappings, entityStream, stageConfig, originalDocument, entityId, collector);
  }

  public void parseNonStreaming(final String splitPath, final List<String> mappings,
                                final InputStream entityStream, final JsonParsingConfig stageConfig,
                                final Optional<PipelineDocument> originalDocument, final Optional<String> entityId,
                                final PipelineCollector<PipelineDocument> collector)
    throws IOException
  {
    final JsonRecordReader reader = JsonRecordReader.getInst(splitPath, mappings);
    // An AtomicInteger so the anonymous handler can increment a counter captured from this method.
    final AtomicInteger recordCount = new AtomicInteger(0);

    // Parse
    final String parentId = entityId.or(UUID.randomUUID().toString());
    // The parent's id is fixed before streaming so each child's parentId_s equals its id prefix.
    if (originalDocument.isPresent())
      originalDocument.get().setId(parentId);
    reader.streamRecords(new InputStreamReader(entityStream, StandardCharsets.UTF_8), new JsonRecordReader.Handler() {
      public void handle(Map<String, Object> record, String path) {
        final PipelineDocument document = new PipelineDocument(parentId + "#" + recordCount.getAndIncrement());
        if (originalDocument.isPresent())
          addInheritedFields(stageConfig, originalDocument.get(), document);

        // Each key of the record becomes one field via setField.
        for (Map.Entry<String,Object> entry : record.entrySet())
          document.setField(entry.getKey(), entry.getValue());

        collector.write(document);
      }
    });
  }

  public Iterator<PipelineDocument> parseStreaming(final String splitPath, final List<String> mappings,
                                                   final InputStream entityStream)
    throws IOException
  {
    // A capacity of 1024 bounds memory: the reader blocks in put while the consumer lags.
    final BlockingQueue<Map<String,Object>> recordQueue = new LinkedBlockingQueue<>(1024);
    // Shared with the iterator: the flag tells it the reader has finished, and failure holds the
    // reader's exception, if any.
    final AtomicBoolean stillProducing = new AtomicBoolean(true);
    final AtomicReference<Throwable> failure = new AtomicReference<>();
    final JsonRecordReader reader = JsonRecordReader.getInst(splitPath, mappings);

    final Runnable recordReadRunnable = new Runnable() {
      public void run() {
        try {
          // The reader streams records into the queue in the background; the iterator drains it
          reader.streamRecords(new InputStreamReader(entityStream, StandardCharsets.UTF_8), new JsonRecordReader.Handler() {
            // blocks until there is room in the queue for our record
            public void handle(final Map<String, Object> record, final String path) {
              try {
                recordQueue.put(record);
              } catch (InterruptedException e) {
                throw new RuntimeException("JSON Parsing was interrupted", e);
              }
            }
          });
        } catch (IOException e) {
          failure.set(e);
          throw new RuntimeException("JSON Parsing failed", e);
        } catch (RuntimeException e) {
          failure.set(e);
          throw e;
        } finally {
          // The flag is cleared even on failure so the iterator can stop waiting; parse errors
          // thrown on the reader thread are recorded and rethrown by the iterator.
          stillProducing.set(false);
        }
      }
    };

    // The returned future is not kept; errors reach the consumer only through failure.
    executor.submit(recordReadRunnable);

    return new Iterator<PipelineDocument>() {
      private Map<String,Object> nextRecord = null;

      @Override
      public boolean hasNext() {
        // A cached record makes repeated hasNext calls return true without consuming more.
        if (nextRecord != null)
          return true;
        try {
          // Polls every 50 ms while the reader runs. Once the flag is clear, one more poll catches
          // a record put just before the flag was cleared.
          while ((nextRecord = recordQueue.poll(50, TimeUnit.MILLISECONDS)) == null) {
            if (!stillProducing.get()) {
              nextRecord = recordQueue.poll(50, TimeUnit.MILLISECONDS);
              break;
            }
          }
          // The failure is rethrown only when no record is left, so records read before the error
          // are still delivered first.
          if (nextRecord == null && failure.get() != null)
            throw new RuntimeException("JSON Parsing failed", failure.get());
          return nextRecord != null;
        } catch (InterruptedException e) {
          throw new RuntimeException("JSON Parsing was interrupted", e);
        }
      }

      @Override
      public PipelineDocument next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }

        // Streamed documents get no id and no inherited fields, unlike those from
        // parseNonStreaming.
        final PipelineDocument document = new PipelineDocument();
        for (Map.Entry<String, Object> entry : nextRecord.entrySet())
          document.setField(entry.getKey(), entry.getValue());
        nextRecord = null;
        return document;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @PreDestroy
  public void close() throws Exception {
    // Stops new submissions; a reader already running is not interrupted.
    executor.shutdown();
  }
}
