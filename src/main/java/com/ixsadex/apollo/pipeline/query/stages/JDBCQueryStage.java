/*
 * Runs one configured SQL query for each message and copies the result rows either into the query
 * request, when join is set, or into the pipeline context. SQLHelper does the work in order: it
 * opens the connection from the configured driver and credentials, binds parameters from context
 * and message, limits rows and fetch size, and copies rows. Connection, statement and result set
 * are nested try-with-resources, so they close in reverse order even when binding or execution
 * throws. The row count is then stored on the context, and the message passed in is returned.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.JDBCQueryStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.sql.DataSourceDescriptor;
import com.ixsadex.apollo.sql.SQLHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads data from a set of rows as found via a SQL query. Each row in the query
 * results will either be added as a key/value to the context or to the request
 * depending on the configuration
 */
@Stage
public class JDBCQueryStage extends QueryStage<JDBCQueryStageConfig> {

  private static transient Logger log = LoggerFactory.getLogger(JDBCQueryStage.class);

  private final SQLHelper sqlHelper;

  @Inject
  public JDBCQueryStage(SQLHelper helper) {
    this.sqlHelper = helper;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, JDBCQueryStageConfig config, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    // A failure in getConnection leaves nothing to close.
    try (final Connection conn = sqlHelper.getConnection(new DataSourceDescriptor(config.getDriver(), config.getConnection(), config.getUsername(), config.getPassword()))) {
      // The cursor is forward-only and read-only, so whatever reads rs can walk the rows once, in
      // order, and cannot update them.
      try (final PreparedStatement statement = conn.prepareStatement(config.getPreparedStatement(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
        // Parameters must be bound before executeQuery runs. They are resolved from the configured
        // keys against both the context and the message.
        sqlHelper.bindStatement(statement, config.getPreparedStatementKeys(), context, message);
        sqlHelper.setRows(statement, config.getRows());
        sqlHelper.setFetchSize(statement, config.getFetchSize());
        try (final ResultSet rs = statement.executeQuery()) {
          final String prefix = config.getPrefix();
          long rowsRetr;
          if (config.isJoin()) {
            rowsRetr = sqlHelper.addResultsToRequest(rs, prefix, message.request);
          } else {
            rowsRetr = sqlHelper.addResultsToContext(rs, prefix, context);
          }
          // This property is overwritten on each run, so a later stage sees only the count from
          // the last query run before it.
          context.setProperty("rows_retrieved", rowsRetr);
        }
      }
    }

    return message;
  }

  @Override
  public Class<JDBCQueryStageConfig> getStageConfigClass() {
    return JDBCQueryStageConfig.class;
  }
}
