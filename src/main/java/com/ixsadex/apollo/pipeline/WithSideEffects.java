package com.ixsadex.apollo.pipeline;

/**
 * Marks a stage that changes something outside the pipeline (e.g. writes to Solr); in simulate mode
 * such a stage passes its messages on without running.
 */
public interface WithSideEffects {
}
