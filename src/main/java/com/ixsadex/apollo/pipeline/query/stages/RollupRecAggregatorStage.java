package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.common.recommendation.CompareDocumentResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.RollupRecAggregatorStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rollup Recommendation Aggregator stage
 *
 * User specifies:
 * <li> Rollup field: Docs with the same rollup values get rolled up (e.g. userid field).
 * <li> Weight field: Weight field per document (single value or a list aligned with the rollup values)
 * <li> Weight function: How the collected weights are combined into the final score
 *      (mean, geoMean, stddev, max, min, sum, sumOfLogs, sumOfSquares, variance)
 *
 * Stage Config:
 * -------------
 * {
 * "stage":"RollupRecAggregatorStage",
 * "rollupField":"userid",
 * "weightField":"confidence",
 * "weightFunction":"mean",
 * "key":"<key from which raw recommendation results can be looked up>",
 * "maxRows": 100,
 * "sort" : true,
 * "excludeResultsKey": <key from which list of result documentids to be excluded can be looked up>
 * "resultKey": <key where the final list of rolled up docs can be stored>
 * }
 *
 * Output in context[resultKey] is a list of documents, each with a "docId" and,
 * if a weight could be computed, a "score".
 */
@Stage
public class RollupRecAggregatorStage extends QueryStage<RollupRecAggregatorStageConfig> {

  private static Logger LOG = LoggerFactory.getLogger(SolrQueryStage.class);

  @Override
  public QueryRequestAndResponse process(final PipelineContext context, final RollupRecAggregatorStageConfig stageConfig, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
    String rollupField = stageConfig.getRollupField();
    String weightField = stageConfig.getWeightField();
    String weightFunction = stageConfig.getWeightFunction();

    SearchAPI.SearchResponse searchResponse = context.getProperty(stageConfig.getKey(), SearchAPI.SearchResponse.class);
    Map<String, SummaryStatistics> aggregateDocs = new LinkedHashMap<>();
    if (searchResponse.responseHeader.status != 0) {
      LOG.warn("Invalid status '" + searchResponse.responseHeader.status + "' found in Solr response.");
    } else {
      SearchAPI.SearchResponse.Response resp = searchResponse.response;
      if (resp.numFound < 1) {
        LOG.warn("Zero documents found in the Solr result");
      } else {
        Set<String> docsToExclude = getDocsToExclude(context, stageConfig.getExcludeResultsKey());
        List<Map<String, Object>> docs = resp.docs;

        for (Map<String, Object> doc : docs) {
          if (rollupField != null && doc.containsKey(rollupField)) {
            // Scan through the rollup field and rollup
            Object docIdObj = doc.get(rollupField);
            int count = 0;
            Collection<Object> docIds;

            // Handle the case of rollup field being multivalued or not
            if (docIdObj instanceof Collection) {
              docIds = (Collection<Object>) docIdObj;
              count = docIds.size();
            } else {
              docIds = Collections.singleton(docIdObj);
            }

            int i = 0;
            double listPositionWeight = 10;

            // If there were multiple docs in the rollup field, add all the weights against that docId
            for (Object o : docIds) {
              // Process the weight field

              String docId = String.valueOf(o);
              if (!docsToExclude.contains(docId)) {
                Double weight = null;
                if (weightField != null) {
                  if (doc.containsKey(weightField)) {
                    // Get the weight value
                    Object w = doc.get(weightField);
                    if (w instanceof Number) {
                      weight = ((Number) w).doubleValue();
                    } else if (w instanceof List) {
                      if (((List) w).size() > i) {
                        weight = doubleOrNothing(((List) w).get(i));
                      } else {
                        weight = doubleOrNothing(((List) w).get(((List) w).size() - 1));
                      }
                    }
                  } else {
                    LOG.debug("Weight field '" + weightField + "' is not present in the document");
                  }
                } else {
                  LOG.debug("Weight field is not configured in the stage");
                }

                if (aggregateDocs.containsKey(docId)) {
                  if (weight != null) {
                    aggregateDocs.get(docId).addValue(weight);
                  }
                } else {
                  SummaryStatistics stats = new SummaryStatistics();
                  if (weight != null) {
                    stats.addValue(weight);
                  }
                  aggregateDocs.put(docId, stats);
                }
              } // end if(!docsToExclude.contains(docId)))
              // The weights stay aligned with the rollup values, excluded ones included.
              i++;
            } // end for(Object o : docIds)
          } else {
            LOG.debug("Ignoring the document since it does not contain the rollup field '" + rollupField + "'");
          }
        }
      }
    }

    // Create the final list of docs with appropriate score/boost (computed or missing) after applying the weightFunction
    List<DocumentResult> docs = new ArrayList<>();
    for (String key : aggregateDocs.keySet()) {
      SummaryStatistics stat = aggregateDocs.get(key);
      if (stat.getN() == 0) {
        // No weights were added to the stats
        docs.add(new DocumentResult(key));
      } else {
        double val;
        switch (weightFunction) {
          case "mean":
            val = stat.getMean();
            break;
          case "geoMean":
            val = stat.getGeometricMean();
            break;
          case "stddev":
            val = stat.getStandardDeviation();
            break;
          case "max":
            val = stat.getMax();
            break;
          case "min":
            val = stat.getMin();
            break;
          case "sum":
            val = stat.getSum();
            break;
          case "sumOfLogs":
            val = stat.getSumOfLogs();
            break;
          case "sumOfSquares":
            val = stat.getSumsq();
            break;
          case "variance":
            val = stat.getVariance();
            break;
          default:
            val = Double.NaN;
        }

        if (!Double.isNaN(val)) {
          docs.add(new DocumentResult(key, val));
        } else {
          docs.add(new DocumentResult(key));
        }
      }
    }

    // Sort the results and truncate the result list if needed
    if (stageConfig.getSort()) {
      Collections.sort(docs, new CompareDocumentResult());
    }

    if (docs.size() < stageConfig.getMaxRows()) {
      context.setProperty(stageConfig.getResultKey(), docs);
    } else {
      context.setProperty(stageConfig.getResultKey(), docs.subList(0, stageConfig.getMaxRows()));
    }

    return message;
  }

  private Double doubleOrNothing(Object w) {
    if (w instanceof Number) {
      return ((Number) w).doubleValue();
    } else {
      return null;
    }
  }

  private Set<String> getDocsToExclude(PipelineContext context, String excludeResultsKey) {
    if (excludeResultsKey != null && context.hasProperty(excludeResultsKey)) {
      List<DocumentResult> results = context.getProperty(excludeResultsKey,
              new TypeReference<List<DocumentResult>>() {
              });
      Set<String> set = new HashSet<>(results.size());
      for (DocumentResult result : results) {
        set.add(result.getDocId());
      }
      return set;
    }
    return Collections.emptySet();
  }

  public Class<RollupRecAggregatorStageConfig> getStageConfigClass() {
    return RollupRecAggregatorStageConfig.class;
  }

}
