package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource.StageAndDocs;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records, for a debug run, what each stage of the pipeline produced. A stage's output is what the
 * next stage that ran got as input (copied when it arrived, since later stages change documents in
 * place); the last stage's output is the pipeline's output, given to finish. Stage errors are kept
 * in the stage's entry and are not rethrown, so the run goes on with the other documents.
 */
public class DebugCollectingStageCallback implements StageCallback<PipelineDocument> {

  /**
   * Sorted by stage index, so finish can walk stages in order and find each stage's successor with
   * higherKey.
   */
  private final TreeMap<Integer, StageAndDocs> stages = new TreeMap<>();
  private final Map<Integer, List<PipelineDocument>> inputs = new HashMap<>();
  private List<StageAndDocs> output = new ArrayList<>();

  @Override
  public void report(PipelineDocument document, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
    // Only "input" reports are recorded. Reports without a stage config are ignored.
    if ("input".equals(status) && stageConfig != null) {
      int index = entry(context, stageConfig);
      // The document is copied because later stages change it in place and would rewrite what this
      // stage's output looks like.
      inputs.get(index).add(copy(document));
    }
  }

  @Override
  public void onComplete(PipelineDocument document, Stage stage, PipelineContext context, StageConfig stageConfig) {
  }

  @Override
  public void onError(PipelineDocument document, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e) {
    if (stageConfig != null) {
      // The error is kept instead of rethrown. A later error in the same stage replaces an earlier
      // one.
      stages.get(entry(context, stageConfig)).error = String.valueOf(e);
    }
  }

  /**
   * Builds the per-stage output, in stage order, from the documents that came out of the pipeline.
   */
  public void finish(List<PipelineDocument> pipelineOutput) {
    output = new ArrayList<>(stages.size());
    // With no stages seen, output stays empty.
    Integer index = stages.isEmpty() ? null : stages.firstKey();
    while (index != null) {
      StageAndDocs stageAndDocs = stages.get(index);
      Integer next = stages.higherKey(index);
      // With entries at 0, 1 and 2, stage 0 gets stage 1's inputs, stage 1 gets stage 2's, and
      // stage 2 gets pipelineOutput. A stage that only errored has an empty input list.
      stageAndDocs.docs = next != null ? inputs.get(next) : pipelineOutput;
      output.add(stageAndDocs);
      index = next;
    }
  }

  public List<StageAndDocs> getCollectedOutput() {
    return output;
  }

  private int entry(PipelineContext context, StageConfig stageConfig) {
    Object index = context.getProperty(PipelineContext.STAGE_INDEX);
    // A missing or non-Integer index becomes -1, so all such reports share one entry.
    int i = index instanceof Integer ? (Integer) index : -1;
    if (!stages.containsKey(i)) {
      StageAndDocs stageAndDocs = new StageAndDocs();
      stageAndDocs.stageType = stageConfig.getType();
      stageAndDocs.stageId = stageConfig.getId().orNull();
      // Type, id and context are taken from the first document seen at this index.
      stageAndDocs.context = context.getProperties();
      stages.put(i, stageAndDocs);
      inputs.put(i, new ArrayList<PipelineDocument>());
    }
    return i;
  }

  private static PipelineDocument copy(PipelineDocument document) {
    PipelineDocument copy = new PipelineDocument(document.getId());
    for (PipelineField field : document.getFlattenedFields()) {
      copy.addField(new PipelineField(field.getName(), field.getValue(), field.getMetadata(), field.getAnnotations()));
    }
    copy.setMetadata(document.getMetadata());
    copy.addCommands(document.getCommands());
    return copy;
  }
}
