/*
 * Persists Message objects as documents in one configured Solr collection, creating the collection
 * on the first save. messageToSolrDoc and solrDocToMessage map message fields to suffixed field
 * names and store the Schedule as a JSON string. load finds a message by id and type and returns
 * the first hit or null. delete removes by id and commits.
 */
package com.ixsadex.apollo.messaging.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to save Messages to Solr
 */
@Singleton
@AutoBindSingleton(baseClass = MessageStore.class)
public class SolrMessageStore implements MessageStore {

  private static transient Logger log = LoggerFactory.getLogger(SolrMessageStore.class);

  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final CollectionManager collectionManager;

  private final ObjectMapper mapper;
  private final SolrMessageStoreConfiguration config;

  @Inject
  public SolrMessageStore(SolrMessageStoreConfiguration config, SearchClusterComponent searchClusterComp,
                          CollectionComponent collectionComponent, CollectionManager collectionManager) {
    this.config = config;
    this.searchClusterComponent = searchClusterComp;
    this.collectionComponent = collectionComponent;
    this.collectionManager = collectionManager;
    // The same mapper writes and reads the Schedule JSON, so both directions use one format.
    this.mapper = ObjectMapperFactory.create();
  }

  @Override
  public void save(Message msg) throws MessageException {
    try {
      // The collection is created when the first message is kept
      if (!collectionComponent.hasCollection(config.collectionName.get())) {
        com.ixsadex.apollo.common.models.Collection collection = new com.ixsadex.apollo.common.models.Collection();
        collection.id = config.collectionName.get();
        collectionManager.createCollection(collection, false);
      }
      SolrInputDocument doc = messageToSolrDoc(msg);
      searchClusterComponent.getBufferingSolrServer(config.collectionName.get()).add(doc, 100);
    } catch (SolrServerException | IOException | RESTError e) {
      throw new MessageException("Unable to save Message to Solr", e);
    }
  }

  protected SolrInputDocument messageToSolrDoc(Message msg) throws IOException {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", msg.getId());
    // Each recipient becomes a separate value of the multivalued to_ss field; no recipients means
    // no field, which reads back as an empty list.
    for (String to : msg.getTo()) {
      doc.addField("to_ss", to);
    }
    doc.addField("from_s", msg.getFrom());
    doc.addField("body_txt", msg.getBody());
    doc.addField("subject_txt", msg.getSubject());
    doc.addField("type_s", msg.getType());
    Schedule schedule = msg.getSchedule();

    // The Schedule is kept as a JSON string. A null schedule is written as "null", which readValue
    // turns back into null.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    mapper.writeValue(baos, schedule);
    doc.addField("schedule_s", baos.toString("UTF-8"));

    return doc;
  }


  /**
   * Solr can return a field either as a collection or as a single string, so both shapes are
   * accepted.
   */
  private Message solrDocToMessage(Map<String, Object> map) {

    Collection<String> to = new ArrayList<>();

    Object toObj = map.get("to_ss");
    if (toObj != null) {
      if (toObj instanceof Collection) {
        for (Object o : (Collection) toObj) {
          to.add(o.toString());
        }
      } else if (toObj instanceof String) {
        to.add(toObj.toString());
      }
    }
    Schedule schedule = null;
    try {
      schedule = mapper.readValue(map.get("schedule_s").toString(), Schedule.class);
    } catch (IOException e) {
      // A schedule that cannot be parsed is logged and left null, and the message is still
      // returned.
      log.error("Exception", e);
    }
    // No header-like values are stored in the document, so the rebuilt message always gets an
    // empty map in the last position.
    return new Message(getValue(map.get("id")), getValue(map.get("type_s")), to, getValue(map.get("from_s")), getValue(map.get("subject_txt")), getValue(map.get("body_txt")), schedule, Collections.<String, String>emptyMap());
  }

  /**
   * Takes the first element of a collection, for example ["a","b"] gives "a". An empty collection
   * or any type other than String gives null.
   */
  private String getValue(Object obj) {
    String result = null;
    if (obj != null) {
      if (obj instanceof Collection) {
        Collection coll = (Collection)obj;
        if (coll.isEmpty() == false) {
          result = coll.iterator().next().toString();
        }
      } else if (obj instanceof String){
        result = obj.toString();
      }
    }
    return result;
  }

  @Override
  public Message load(String id, String type) throws MessageException {
    Message result = null;
    try {
      SolrClient client = searchClusterComponent.getSolrServer(config.collectionName.get());
      // Without a client nothing is queried, and load returns null just as it does for a missing
      // message.
      if (client != null) {
        try {
          ModifiableSolrParams params = new ModifiableSolrParams();
          // Escaping keeps characters in ids from breaking the query, for example "a:b" becomes
          // "a\:b"; String.valueOf turns a null id into the text "null".
          params.set("q", "id:" + ClientUtils.escapeQueryChars(String.valueOf(id)) + " AND type_s:" + ClientUtils.escapeQueryChars(String.valueOf(type)));
          // Only the first match is read, so one row is enough.
          params.set("rows", "1");
          QueryResponse response = client.query(params);
          if (response != null) {
            SolrDocumentList results = response.getResults();
            if (results != null && results.isEmpty() == false) {
              Map<String, Object> resp = results.get(0);
              result = solrDocToMessage(resp);
            }
          }
        } catch (SolrServerException e) {
          throw new MessageException("Unable to load Message from Solr", e);
        }
      }
    } catch (MalformedURLException e) {
      throw new MessageException(e);
    }
    return result;
  }

  @Override
  public void delete(String id, String type) throws MessageException {
    // the type is currently ignored
    try {
      SolrClient client = searchClusterComponent.getSolrServer(config.collectionName.get());
      if (client != null) {
        log.info("Deleting message: " + id);
        // Deletes by id alone, so messages of any type sharing this id are removed. Committed at once
        // (SolrJ 5's cloud client drops the commitWithin of the deletes it routes), so a later load
        // no longer finds the message.
        client.deleteById(id);
        client.commit();
      }
    } catch (SolrServerException | IOException e) {
      // Both Solr and I/O failures from the delete or the commit are wrapped in a
      // MessageException.
      throw new MessageException(e);
    }
  }
}
