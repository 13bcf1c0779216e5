/*
 * Turns a list of document ids, optionally weighted, stored in the pipeline context into Solr
 * boost parameters on the request. With method "query-param" each id adds a repeated boost or bq
 * parameter. With "query-parser" each id gets its own numbered parameter (bbqN or bqqN), and a
 * local-params prefix that refers to it is placed in front of q. When a scale range is set,
 * weights are first rescaled linearly into it. A missing key throws, while a null or empty list
 * leaves the request as it was.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.common.recommendation.CompareDocumentResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class AdvancedBoostStage extends QueryStage<AdvancedBoostStageConfig> {

  private static Logger LOG = LoggerFactory.getLogger(AdvancedBoostStage.class);


  @Override public QueryRequestAndResponse process(final PipelineContext context, final AdvancedBoostStageConfig stageConfig,
      final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
    String key = stageConfig.getKey();
    String qParser = stageConfig.getBoostingMethod();
    String boostParam = stageConfig.getBoostingParam();
    String fieldName = stageConfig.getBoostFieldName();
    AdvancedBoostStageConfig.ScaleRange scaleRange = stageConfig.getScaleRange();

    // A missing key fails the stage. A key that is present with a null or empty value only logs a
    // warning.
    if (!context.hasProperty(key)) {
      throw new IllegalStateException("Cannot find the key '" + key + "' inside context properties");
    }

    List<DocumentResult> boostValues = context
        .getProperty(stageConfig.getKey(), new TypeReference<List<DocumentResult>>() {
        });
    if (boostValues == null) {
      LOG.warn("The value of key '" + stageConfig.getKey() + "' is null. No boosts will be added");
    } else if (boostValues.size() == 0) {
      LOG.warn("No boost values in the key '" + key + "'. No boosts will be added");
    } else {
      StringBuilder query = new StringBuilder();
      Double min = null;
      Double max = null;

      // max and min are read from the first and last entries, and they are used only when scaling,
      // which is also the only case where the list is sorted first.
      if(scaleRange != null){
      Collections.sort(boostValues, new CompareDocumentResult());
      }
      if (boostValues.get(0).getWeight() != null) {
        max = boostValues.get(0).getWeight();
      }
      if (boostValues.get(boostValues.size() - 1).getWeight() != null) {
        min = boostValues.get(boostValues.size() - 1).getWeight();
      }


      for (DocumentResult docResult : boostValues) {
        // index is the position of the first entry equal to docResult, and it names the
        // per-document parameter and its prefix.
        int index = boostValues.indexOf(docResult);
        // Entries without an id add neither a parameter nor a q prefix.
        if (docResult.getDocId() == null) {
          LOG.warn("null boostValue");
          continue;
        }
        if (docResult.getWeight() != null) {
          double weight = docResult.getWeight();
          if (min != null && max != null) {
            if (scaleRange != null) {
              // Example: weights from 2 to 10 and a range of 0 to 1 give a weight of 6 the value
              // (1-0)*(6-2)/(10-2)+0 = 0.5.
              weight = scaleWeight(weight, min, max, scaleRange);
            }
          }

          addBoostToRequest(message, docResult.getDocId(), weight, qParser, fieldName, boostParam, index);

          query = buildQuery(query, qParser, boostParam, index);
        } else {
          addBoostToRequest(message, docResult.getDocId(), qParser, fieldName, boostParam, index);

          query = buildQuery(query, qParser, boostParam, index);
        }
      }

      // Example with bq and two ids: q becomes "{!edismax bq=$bqq0}{!edismax bq=$bqq1}" followed
      // by the original q. If there was no q, q holds only the prefixes.
      if (qParser.equals("query-parser")) {
        if (message.request.hasParam("q")) {
          query.append(message.request.getFirstParam("q"));
        }
        message.request.putSingleParam("q", query.toString());
      } else {
        // A defType the client already chose is kept. Otherwise edismax is set for both boost and
        // bq.
        if (!message.request.hasParam("defType")) {
          if (boostParam.equals("boost")) {
            message.request.putSingleParam("defType", "edismax");
          } else if (boostParam.equals("bq")) {
            message.request.putSingleParam("defType", "edismax");
          }
        }

        // In this branch buildQuery appended nothing, so q is written back with its own value.
        if (message.request.hasParam("q")) {
          query.append(message.request.getFirstParam("q"));
          message.request.putSingleParam("q", query.toString());
        }
      }
    }

    return message;
  }

  @Override public Class<AdvancedBoostStageConfig> getStageConfigClass() {
    return AdvancedBoostStageConfig.class;
  }

  /**
   * Appends a prefix only for query-parser with bq or boost, and it names the same bqqN or bbqN
   * parameter that addBoostToRequest sets. Other combinations return the builder unchanged.
   */
  public StringBuilder buildQuery(StringBuilder query, String qParser, String boostParam, int index) {
    if (qParser.equals("query-parser")) {
      if (boostParam.equals("bq")) {
        query.append(String.format("{!edismax bq=$%s}", "bqq" + index));
      } else if (boostParam.equals("boost")) {
        query.append(String.format("{!boost b=$%s}", "bbq" + index));
      }
    }
    return query;
  }

  /**
   * map(x,0,0,1,w) gives 1 when the field query scores 0 and w otherwise, so only documents
   * holding the value get the weight. For bq the clause is field:value^weight. In query-param mode
   * values are appended to a repeated parameter, and in query-parser mode to the numbered one.
   */
  private static void addBoostToRequest(QueryRequestAndResponse message, String boostValue, double boostWeight,
      String qParam, String fieldName, String boostParam, int index) {

    if (boostParam.equals("boost")) {
      String boostQValue = String.format("map(query({!field f='%s' v='%s'}), 0, 0, 1, %s)", fieldName, boostValue,
          boostWeight);
      if (qParam.equals("query-param")) {
        message.request.addParam(boostParam, boostQValue);
      } else if (qParam.equals("query-parser")) {
        message.request.addParam("bbq" + index, boostQValue);
      }
    } else if (boostParam.equals("bq")) {
      String boostQValue = String.format("%s:%s^%s", fieldName, boostValue, boostWeight);
      if (qParam.equals("query-param")) {
        message.request.addParam(boostParam, boostQValue);
      } else if (qParam.equals("query-parser")) {
        message.request.addParam("bqq" + index, boostQValue);
      }
    }
  }

  /**
   * Without a weight, map(x,0,0,1) returns the field query score itself for matching documents and
   * 1 for the others, and bq becomes a plain field:value clause. Numbered parameters are set with
   * putSingleParam here, where the weighted variant uses addParam.
   */
  private static void addBoostToRequest(QueryRequestAndResponse message, String boostValue, String qParam, String fieldName,
      String boostParam, int index) {

    if (boostParam.equals("boost")) {
      String boostQValue = String.format("map(query({!field f='%s' v='%s'}), 0, 0, 1)", fieldName, boostValue);
      if (qParam.equals("query-param")) {
        message.request.addParam(boostParam, boostQValue);
      } else if (qParam.equals("query-parser")) {
        message.request.putSingleParam("bbq" + index, boostQValue);
      }
    } else if (boostParam.equals("bq")) {
      String boostQValue = String.format("%s:%s", fieldName, boostValue);
      if (qParam.equals("query-param")) {
        message.request.addParam(boostParam, boostQValue);
      } else if (qParam.equals("query-parser")) {
        message.request.putSingleParam("bqq" + index, boostQValue);
      }
    }
  }

  /**
   * When every weight is equal (max == min), the value is returned unscaled, which keeps the
   * formula from dividing by zero.
   */
  private static double scaleWeight(double value, double min, double max, AdvancedBoostStageConfig.ScaleRange scaleRange) {
    return max == min ? value :
           ((scaleRange.getScaleMax() - scaleRange.getScaleMin())*(value - min) / (max - min)) + scaleRange.getScaleMin() ;
  }



}
