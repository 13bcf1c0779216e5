/*
 * Stores Spark job server state in Fusion services: job jars as blobs, job run records as history
 * events, and job configs as items in ZooKeeper. A jar's blob id encodes its app name and upload
 * time, so listing blob manifests and splitting their ids rebuilds the app catalogue. The same id
 * is kept in each history event so job records can be turned back into JobInfo objects. The blob
 * store comes from the client component or from init. The config store exists only after init, and
 * the assert helpers reject calls made before then.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function0;
import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;
import scala.collection.immutable.Map$;

import spark.jobserver.io.JarInfo;
import spark.jobserver.io.JobDAO;
import spark.jobserver.io.JobInfo;

public class SolrJobDAO implements JobDAO {
  private static final Logger log = LoggerFactory.getLogger(SolrJobDAO.class);

  public static final String STORE_PATH = "/spark-job-configs";
  public static final String CONTENT_TYPE = "application/java-archive+spark-job";
  /**
   * Separates the app name from the upload time inside a blob id; splitBlobId looks for its last
   * occurrence.
   */
  public static final String TIME_SEPERATOR = ":time:";
  public static final String SERVICE_NAME = "spark-job-server";
  public static final String BLOB_ID_PREFIX = "spark-job-jar-";

  private final MetricRegistry metricRegistry;
  /**
   * Filled from the client component in the constructor and replaced by init; the jar methods read
   * through it.
   */
  Optional<BlobClientResource> blobStore;
  /**
   * Absent until init runs, so the config methods throw IllegalStateException before then.
   */
  Optional<ItemStore<byte[]>> zkJobConfigStore = Optional.absent();

  final HistoryStore historyStore;

  /**
   * Used both to print and to parse upload times, so ids made by getBlobId can be read back by
   * splitBlobId without loss.
   */
  private static final DateTimeFormatter isoDateFormat = ISODateTimeFormat.basicDateTime();

  public SolrJobDAO(ClientComponent clientComponent, HistoryStore historyStore, MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    if (clientComponent != null) {
      blobStore = clientComponent.getResourceClient(BlobClientResource.class);
    }
    this.historyStore = historyStore;
  }

  /**
   * Builds the ZooKeeper item store under STORE_PATH with the default byte reader and writer, and
   * replaces the blob store.
   */
  public void init(CuratorComponent curator, BlobClientResource blobStore, HistoryStore historyStore) {
    this.zkJobConfigStore = Optional.of(new ItemStore<byte[]>(curator, metricRegistry, STORE_PATH,
            ItemReaders.newDefaultReader(), ItemWriters.<byte[]>newDefaultWriter()));
    this.blobStore = Optional.of(blobStore);
  }

  @Override
  public void saveJar(String appName, DateTime uploadTime, byte[] jarBytes) {
    assertBlobStore();
    try {
      // The id comes from getBlobId, and CONTENT_TYPE marks the blob as a job jar so that
      // getAllJars picks it up again.
      this.blobStore.get().putBlob(
              getBlobId(appName, uploadTime),
              IfMatchHeader.DEFAULT,
              CONTENT_TYPE,
              (long) jarBytes.length,
              (long) jarBytes.length,
              new ByteArrayInputStream(jarBytes));
    } catch (RESTError restError) {
      restError.printStackTrace();
      log.error("Error uploading jar: ", restError);
      throw new IllegalStateException("Error uploading jar " + appName, restError);
    }
  }

  private void assertBlobStore(){
    if (!blobStore.isPresent()){
      throw new IllegalStateException("Not yet initialized; no BlobResource available in the cluster yet. Is the Fusion API service running?");
    }
  }

  private void assertItemStore(){
    if (!zkJobConfigStore.isPresent()){
      throw new IllegalStateException("Not yet initialized; No connection to Zookeeper available yet.");
    }
  }

  @Override
  public Map<String, DateTime> getApps() {
    assertBlobStore();
    java.util.Map<String, DateTime> results = new HashMap<>();
    SortedSetMultimap<String, DateTime> allJars = getAllJars();
    for (String key : allJars.keySet()) {
      SortedSet<DateTime> values = allJars.get(key);
      if (values != null && !values.isEmpty()) {
        // TreeMultimap keeps each app's times sorted, so last() is the newest: uploads at t1 < t2
        // yield t2.
        results.put(key, values.last());
      }
    }

    return toScalaMap(results);
  }

  /**
   * Builds a map from app name to its sorted upload times out of the blob manifests. A REST error
   * is logged and an empty map is returned.
   */
  private SortedSetMultimap<String, DateTime> getAllJars(){
    SortedSetMultimap<String, DateTime> multimap = TreeMultimap.create();
    try {
      List<Blob> blobs = blobStore.get().listBlobManifests();
      for (Blob blob : blobs) {
        if (CONTENT_TYPE.equals(blob.getContentType())) {
          Tuple2<String, DateTime> split = splitBlobId(blob.getName());
          // A null result means the name had no time separator, and such blobs are skipped.
          if (split != null) {
            multimap.put(split._1(), split._2());
          }
        }
      }
    } catch (RESTError restError) {
      restError.printStackTrace();
      log.error("Error listing jars: ", restError);
    }
    return multimap;
  }

  @SuppressWarnings("unchecked")
  private <T1, T2> Map<T1, T2> toScalaMap(java.util.Map<T1, T2> results) {
    // asScala wraps the Java map, toSeq turns it into pairs, and Map.apply builds the immutable
    // map. The cast through Object bridges the generic types Java sees on apply.
    return (Map<T1, T2>) (Object) Map$.MODULE$.apply(JavaConverters.mapAsScalaMapConverter(results).asScala().toSeq());
  }

  @Override
  public String retrieveJarFile(String appName, DateTime uploadTime){
    try {
      RawResponse blob = blobStore.get().getBlob(getBlobId(appName, uploadTime));
      File file = File.createTempFile("spark-jar-"+ appName +"-"+ isoDateFormat.print(uploadTime), ".jar");
      // try-with-resources closes the file even when the copy fails.
      try (FileOutputStream fileout = new FileOutputStream(file)) {
        IOUtils.copy(blob.getRawResponse(), fileout);
      }
      return file.getAbsolutePath();
    } catch (RESTError restError) {
      restError.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    throw new IllegalArgumentException("Jar " + appName + " from time " + isoDateFormat.print(uploadTime) + " not found");
  }


  @Override
  public void saveJobInfo(JobInfo jobInfo) {
    RESTError error = null;
    if (jobInfo.error().nonEmpty()) {
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, jobInfo.error().get());
    }

    java.util.Map<String, Object> details = new HashMap<>();
    details.put("jobId", jobInfo.jobId());
    details.put("classPath", jobInfo.classPath());
    // Stores the blob id instead of separate fields, so buildJobInfo can split it back into app
    // name and upload time.
    details.put("jarInfo", getBlobId(jobInfo.jarInfo().appName(), jobInfo.jarInfo().uploadTime()));

    Date endTime = null;
    if (!jobInfo.endTime().isEmpty())
      endTime = jobInfo.endTime().get().toDate();

    HistoryEvent historyEvent = new HistoryEvent(
            jobInfo.startTime().toDate(),
            endTime,
            jobInfo.contextName(),
            jobInfo.jobId(),
            jobInfo.isErroredOut() ? "error" : "success",
            details,
            error);

    try {
      // A REST failure is printed and not rethrown, so the caller is not told the record was lost.
      historyStore.addItemHistory(SERVICE_NAME, jobInfo.jobId(), historyEvent);
    } catch (RESTError restError) {
      restError.printStackTrace();
    }
  }

  @Override
  public scala.collection.immutable.Map<String, JobInfo> getJobInfos() {
    java.util.Map<String, JobInfo> resultMap = new HashMap<>();

    try {
      List<String> jobIds = historyStore.listAllItemHistory(SERVICE_NAME);

      for (String jobId : jobIds) {
        History h = historyStore.getItemHistory(SERVICE_NAME, jobId);
        HistoryEvent event = h.getEvents().get(h.size() - 1);
        resultMap.put(jobId, buildJobInfo(jobId, event));
      }
    } catch (RESTError restError) {
      restError.printStackTrace();
    }
    return toScalaMap(resultMap);
  }

  private JobInfo buildJobInfo(String jobId, HistoryEvent event) {
    // Reverses the blob id that saveJobInfo stored under jarInfo.
    Tuple2<String, DateTime> t = splitBlobId((String)event.details.get("jarInfo"));
    DateTime start = null;
    if (event.start != null)
      start = new DateTime(event.start);
    Option<DateTime> endtime = Option.empty();
    if (event.end != null)
      endtime = Option.apply(new DateTime(event.end));

    // saveJobInfo builds the RESTError from the job's message, so when a cause is present it is
    // unwrapped and preferred.
    Option<Throwable> error = scala.Option.empty();
    if (event.error != null)
      if (event.error.getCause() != null)
        error =  scala.Option.apply(event.error.getCause());
      else
        error = scala.Option.apply((Throwable) event.error);

    // The event source holds the context name that saveJobInfo passed in.
    JobInfo jobInfo = new JobInfo(jobId, event.source, new JarInfo(t._1(), t._2()), event.details.get("classPath").toString(),
            start, endtime, error);
    return jobInfo;
  }

  @Override
  public void saveJobConfig(String jobId, Config jobConfig) {
    assertItemStore();
    // render() produces config text that ConfigFactory.parseString reads back in getJobConfigs.
    String config = jobConfig.root().render();
    zkJobConfigStore.get().putItem(jobId, config.getBytes(Charsets.UTF_8));
  }

  @Override
  public Map<String, Config> getJobConfigs() {
    assertItemStore();
    java.util.Map<String, Config> results = new HashMap<>();
    List<String> itemIds = zkJobConfigStore.get().listItems();
    for (String itemId : itemIds) {
      ItemReadStore.ItemAndVersion<byte[]> store = zkJobConfigStore.get().getItem(itemId);
      Config c = ConfigFactory.parseString(new String(store.get(), Charsets.UTF_8));
      results.put(itemId, c);
    }
    return toScalaMap(results);
  }

  @Override
  public Option<DateTime> getLastUploadTime(String appName) {
    // The times are sorted, so last() is the newest; an app with no jars gives None.
    SortedSet<DateTime> dates = getAllJars().get(appName);
    if (dates != null && !dates.isEmpty())
      return Option.apply(dates.last());
    else
      return Option.empty();
  }

  @Override
  public <T> T getOrElse(Function0<T> getter, T defValue){
    // Only a missing config key yields the default; any other exception propagates.
    try {
      return getter.apply();
    }catch(ConfigException.Missing e) {
      return defValue;
    }
  }

  @VisibleForTesting
  protected static String getBlobId(String appName, DateTime uploadTime){
    // For app "wordcount" this gives "spark-job-jar-wordcount:time:" followed by the upload time
    // in basic ISO form.
    return BLOB_ID_PREFIX + appName + TIME_SEPERATOR + uploadTime.toString(isoDateFormat);
  }

  @VisibleForTesting
  protected static Tuple2<String, DateTime> splitBlobId(String blobId){
    // lastIndexOf keeps any earlier ":time:" inside the app name, so
    // "spark-job-jar-a:time:b:time:T" yields the name "a:time:b".
    int index = blobId.lastIndexOf(TIME_SEPERATOR);
    if (index < 0) return null;
    // The fixed prefix is removed by its length alone.
    String name = blobId.substring(BLOB_ID_PREFIX.length(), index);
    String dtString = blobId.substring(index + TIME_SEPERATOR.length());
    DateTime dt = isoDateFormat.parseDateTime(dtString);
    return new Tuple2<String, DateTime>(name, dt);
  }
}
