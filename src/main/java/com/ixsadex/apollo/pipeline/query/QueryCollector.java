/*
 * Keeps the last message written: each write overwrites the previous one, and getMessage stays
 * absent until a non-null message arrives.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.PipelineCollector;

public class QueryCollector implements PipelineCollector<QueryRequestAndResponse> {
  private QueryRequestAndResponse message;

  @Override
  public void write(QueryRequestAndResponse message) {
    this.message = message;
  }

  public Optional<QueryRequestAndResponse> getMessage() {
    return Optional.fromNullable(message);
  }
}
