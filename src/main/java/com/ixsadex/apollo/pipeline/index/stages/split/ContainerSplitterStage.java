/*
 * Splits a container document into child documents using the injected ContainerSplitter. The input
 * comes from the _input_stream_ field, or, when that is absent, from the raw content field turned
 * into a byte stream. Children go straight to the collector; if the splitter declines, the input
 * is restored on the document, which is then passed on whole.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Stage
public class ContainerSplitterStage extends IndexStage<ContainerSplitterStageConfig> {

  /**
   * Forwards each written document to the collector and counts how many it has passed on.
   */
  static private final class Callback implements SplitterCallback {

    PipelineCollector<PipelineDocument> collector;
    int count = 0;

    Callback(PipelineCollector<PipelineDocument> collector) {
      this.collector = collector;
    }

    @Override
    public void write(PipelineDocument document) {
      collector.write(document);
      ++count;
    }
  }

  private ContainerSplitter splitter;

  @Inject
  public ContainerSplitterStage(ContainerSplitter splitter) {
    this.splitter = splitter;
  }

  @Override
  public void process(PipelineDocument document, PipelineContext context, ContainerSplitterStageConfig config, PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    InputStream is = (InputStream) document.getFirstFieldValue("_input_stream_");
    // without a stream, the raw content is split: bytes, or text as UTF-8
    Object content = is == null ? document.getFirstFieldValue(PipelineDocument.F_RAW_CONTENT) : null;
    // Raw text is encoded as UTF-8; the raw field is removed here and put back below if no split
    // happens.
    if (content != null) {
      is = new ByteArrayInputStream(content instanceof byte[] ? (byte[]) content
                                                              : content.toString().getBytes(StandardCharsets.UTF_8));
      document.removeFields(PipelineDocument.F_RAW_CONTENT);
    }
    // With neither a stream nor raw content, the document is forwarded unchanged after a
    // missing.stream report.
    if (is == null) {
      // check if PipelineDocument has a Content-Stream
      callback.report(document, "missing.stream", this, context, config);
      // pass on the document in case there's something else we need to
      collector.write(document);
      return;
    }

    // by default we just forward
    // results from the splitter stream
    SplitterCallback splitterCallback = new SplitterCallback() {
      @Override
      public void write(PipelineDocument document) {
        collector.write(document);
      }
    };

    // The stream field is dropped before splitting so that it is not left on the document; the
    // size passed is -1 and the MIME type null, as neither is known here.
    document.removeFields("_input_stream_");
    if (splitter.maybeSplit(is, document.getId(), null/*mimeType*/, -1L, document, splitterCallback, config.getSplitterConfig())) {
      callback.report(document, "split.input", this, context, config);
    } else {
      // A stream built from raw content rewinds to its start; if reset fails, the failure is
      // reported and the document still goes on.
      if (is.markSupported()) try {
        is.reset();
      } catch (Exception e) {
        // In case the underlying input-stream cant be reset to byte-zero, report that problem.
        callback.report(document, "split.skipped.cant_reset", this, context, config);
      }
      // The input goes back into the field it came from, so a later stage sees the same field it
      // would have seen without this stage.
      if (content != null) {
        document.setField(PipelineDocument.F_RAW_CONTENT, content);
      } else {
        document.addField("_input_stream_", is);
      }
      callback.report(document, "split.skipped", this, context, config);
      collector.write(document);
    }
  }

  public Class<ContainerSplitterStageConfig> getStageConfigClass() {
    return ContainerSplitterStageConfig.class;
  }
}
