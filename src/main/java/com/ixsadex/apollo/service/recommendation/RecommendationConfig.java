/*
 * Holds the recommendation service's settings: the Solr collection, the allowed recommendation
 * types, the rollup field names, and a set of Solr query parameters read from every property under
 * the query prefix. The property-backed fields are created in the post-construct init, which must
 * run before their getters or getSolrParams are used. getSolrParams builds a fresh
 * ModifiableSolrParams on each call and routes every configured value through setMultiValues. That
 * method skips empty values, joins repeated sort values with commas and adds other repeated keys
 * as multiple values.
 */
package com.ixsadex.apollo.service.recommendation;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicStringListProperty;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class RecommendationConfig extends ConfigurationComponent {

  private static final Logger LOG = LoggerFactory.getLogger(RecommendationConfig.class);

  public static final String ALLOWED_TYPES = "com.ixsadex.apollo.service.recommend.allowed.types";
  public static final String SOLR_COLLECTION = "com.ixsadex.apollo.service.recommend.solr.collection";
  public static final String SOLR_QUERY_PREFIX = "com.ixsadex.apollo.service.recommend.solr.query";
  public static final String ROLLUP_FIELD_NAME = "com.ixsadex.apollo.service.recommend.rollup.field";
  public static final String ROLLUP_WEIGHT_FIELD_NAME = "com.ixsadex.apollo.service.recommend.rollup.weight.field";

  @Configuration(SOLR_COLLECTION)
  Supplier<String> collection = Suppliers.ofInstance("collection1");

  /**
   * Created in init rather than at construction, so these stay null until the container has called
   * init.
   */
  DynamicStringListProperty allowedTypesProp;
  org.apache.commons.configuration.Configuration config;
  DynamicStringProperty rollupFieldName;
  DynamicStringProperty rollupWeightFieldName;

  @Inject
  public RecommendationConfig(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent,metricRegistry);
  }

  @PostConstruct
  public void init(){
    // The default field names apply when the rollup properties are unset; the dynamic properties
    // read the current value on each get, so runtime changes take effect without rebuilding this
    // object.
    rollupFieldName = new DynamicStringProperty(ROLLUP_FIELD_NAME, "doc_id_s");
    rollupWeightFieldName = new DynamicStringProperty(ROLLUP_WEIGHT_FIELD_NAME, "weight_d");
    // With ALLOWED_TYPES unset, getAllowedTypes returns an empty list.
    allowedTypesProp = new DynamicStringListProperty(ALLOWED_TYPES, new ArrayList<>());
    // subset strips the prefix from the keys, so a property named SOLR_QUERY_PREFIX plus ".q"
    // shows up here under the key "q", matching the Solr parameter name.
    config = ConfigurationManager.getConfigInstance().subset(SOLR_QUERY_PREFIX);
  }

  public List<String> getAllowedTypes() {
    return allowedTypesProp.get();
  }

  /**
   * Hands out the property itself rather than its string, so callers see the value current at
   * their own get().
   */
  public DynamicStringProperty getRollupFieldName() {
    return rollupFieldName;
  }

  public DynamicStringProperty getRollupWeightFieldName() {
    return rollupWeightFieldName;
  }

  public String getSolrCollection() {
    return collection.get();
  }

  public ModifiableSolrParams getSolrParams() {
    return iterateKeys();
  }

  /******************************************************************************************
    This works one level deep in the configuration
   --- config.yml ----
   config:
    solr:
      query:
        q: "*:*"
        qt: "/select"
        defType: "edismax"
   will result in solrParams <q : "*:*">
   * ******************************************************************************************
   */
  public ModifiableSolrParams iterateKeys() {
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    Iterator<String> configFields = config.getKeys();
    while (configFields.hasNext()) {
      String key = configFields.next();
      // getList returns every value of a key, so a property given several values passes each of
      // them to setMultiValues.
      List<Object> queryParams = config.getList(key);
      setMultiValues(solrParams, key, queryParams);
    }
    return solrParams;
  }

  /******************************************************************************************
   * handles multiple configuring of the "sort" field so that its appended as comma delimited list
   * all other multi-values are added so that they can be handled by Solr
   *******************************************************************************************/
  public static void setMultiValues(ModifiableSolrParams solrParams, String key, List<Object> multiValues) {
    // A null or empty list leaves solrParams unchanged for this key.
    if (null != multiValues && !multiValues.isEmpty()) {
      for (Object v : multiValues) {
        String value = v.toString();
        if (null == value || value.isEmpty()) { //do not accept empty values.
          continue;
        }
        // Example: sort values "score desc" then "id asc" give a single sort parameter "score
        // desc,id asc"; a sort already present in solrParams is extended the same way.
        if (key.equals("sort")) {
          //special case: sort is not set multi-valued, so append to the existing string
          String prevValue = solrParams.get(key);
          if (null == prevValue) {
            LOG.debug("Setting " + key + " to value " + value);
            solrParams.set(key, value);
          } else {
            String newValue = prevValue + ',' + value;
            LOG.debug("Setting " + key + " to value " + newValue);
            solrParams.set(key, newValue);
          }
        } else {
          LOG.debug("Setting " + key + " to value " + value);
          // add keeps earlier values, so fq values "a" and "b" become two separate fq entries.
          solrParams.add(key, value);
        }
      }
    }
  }
}
