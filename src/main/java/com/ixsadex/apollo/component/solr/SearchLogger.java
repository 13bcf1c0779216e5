/*
 * Turns a search log event into a Solr document and queues it on the buffering Solr server of the
 * search-logs collection that the configuration maps to the event's collection. The target
 * collection, its commit-within value and the add are all resolved inside one try, so failures
 * there are logged as a warning and not rethrown.
 */
package com.ixsadex.apollo.component.solr;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchLogEvent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SearchLogger {
  private static Logger LOG = LoggerFactory.getLogger(SearchLogger.class);

  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent  config;

  @Inject
  public SearchLogger(SearchClusterComponent searchClusterComponent, ConfigurationComponent config) {
    this.config = config;
    this.searchClusterComponent = searchClusterComponent;
  }

  public void log(SearchLogEvent event) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", event.id);
    doc.addField("collection_s", event.collection);
    doc.addField("q_txt", event.q);
    doc.addField("q_s", event.q);
    doc.addField("qtime_l", event.qtime);
    doc.addField("totaltime_l", event.totaltime);
    doc.addField("numdocs_l", event.numdocs);
    doc.addField("timestamp_dt", event.timestamp);
    doc.addField("httpmethod_s", event.httpMethod);

    // handle params
    for (String key : event.params.keySet()) {
      // The double cast lets each params value be read as a list of strings; a non-string element
      // would throw ClassCastException here, outside the try, and reach the caller.
      for (String value : (List<String>) (List) event.params.get(key)) {
        // Repeated addField calls on one name give a multi-valued field, e.g. params {fq:
        // ["a","b"]} yields req_fq_ss = a and b.
        doc.addField("req_" + key + "_ss", value);
      }
    }
    try {
      String searchLogsCollectionName = config.getSearchLogsCollectionName(event.collection);
      // The commit-within delay is looked up for the resolved logs collection, not the searched
      // one, and passed with the add.
      int commitWithin = searchClusterComponent.getCommitWithin(searchLogsCollectionName);

      searchClusterComponent.getBufferingSolrServer(searchLogsCollectionName).add(doc, commitWithin);
    } catch (Exception e) {
      LOG.warn("Could not log search request", e);
    }

  }

}
