/*
 * JAX-RS client interface for the aggregator service, with job control under jobs and create,
 * read, update and delete of aggregation definitions under aggregations, plus a schema read.
 * Several methods share a path and differ only in HTTP verb, so the verb alone decides whether a
 * job is listed, started, queried or stopped. Two nested JSON types carry replies:
 * AggregationStatus binds a job's status by snake-case and upper-case keys and keeps unknown keys
 * in a side map, and JobList holds job ids grouped by key and merges with other JobLists through
 * Combinable, with errored parts contributing nothing.
 */
package com.ixsadex.apollo.client.resources;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.node.ObjectNode;

@ServiceName("aggregator")
@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SignalAggregatorClientResource {
  /**
   * Root GET with no sub-path; the reply is a three-level map of string keys down to arbitrary
   * values.
   */
  @GET
  Map<String, Map<String, Map<String, Object>>> getWorkerStatus()
    throws RESTError;

  /**
   * DELETE on jobs with no collection, unlike stopJobsForCollection, which adds a collection
   * segment to the same path.
   */
  @DELETE
  @Path("jobs")
  void stopAllJobs()
    throws RESTError;

  /**
   * Shares the jobs path with stopAllJobs; GET here lists, DELETE there stops.
   */
  @GET
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  JobList listAllJobs()
    throws RESTError, URISyntaxException;

  /**
   * Runs an aggregation given inline as the JSON body rather than a stored one named by id. time,
   * rows, sync and spark arrive as raw strings, so any parsing or defaulting happens in the
   * service; UriInfo is filled by JAX-RS from the request context and is not part of the body.
   */
  @POST
  @Path("jobs/{collection}")
  AggregationStatus execUndefinedAggregation(@PathParam("collection") String collection,
                              @QueryParam("time") String time, @QueryParam("rows") String rows,
                              @QueryParam("sync") String sync, @QueryParam("spark") String spark,
                              ObjectNode body, @Context UriInfo uriInfo)
    throws RESTError;

  /**
   * Same path as execUndefinedAggregation's POST and stopJobsForCollection's DELETE; the HTTP verb
   * picks the operation.
   */
  @GET
  @Path("jobs/{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  List<String> listJobs(@PathParam("collection") String collection)
    throws RESTError;

  /**
   * Takes the same query options as execUndefinedAggregation, but the aggregation is named by the
   * id path segment and no body is sent.
   */
  @POST
  @Path("jobs/{collection}/{id}")
  AggregationStatus execDefinedAggregation(@PathParam("collection") String collection,
                            @PathParam("id") final String id,
                            @QueryParam("time") String time, @QueryParam("rows") String rows,
                            @QueryParam("sync") String sync, @QueryParam("spark") String spark,
                            @Context UriInfo uriInfo)
    throws RESTError;

  @DELETE
  @Path("jobs/{collection}")
  void stopJobsForCollection(@PathParam("collection") String collection)
    throws RESTError;

  @GET
  @Path("jobs/{collection}/{id}")
  Map<String, Object> getJobStatus(@PathParam("collection") String collection, @PathParam("id") String id)
    throws RESTError;

  /**
   * DELETE on the same path that getJobStatus reads and execDefinedAggregation posts to.
   */
  @DELETE
  @Path("jobs/{collection}/{id}")
  void stopJob(@PathParam("collection") String collection, @PathParam("id") String id)
    throws RESTError;

  /**
   * Collection and id are path segments while jobId is a separate query parameter, so a request
   * such as jobs/c1/a1/output?jobId=j7 carries both identifiers.
   */
  @DELETE
  @Path("jobs/{collection}/{id}/output")
  void deleteJobOutput(@PathParam("collection") String collection, @PathParam("id") String id, @QueryParam("jobId") String jobId)
    throws RESTError;

  /**
   * POST creates a definition from the body with no id in the path; updateAggregation's PUT names
   * the id in the path instead.
   */
  @POST
  @Path("aggregations")
  void postAggregation(AggregationType aggregation)
    throws RESTError;

  @GET
  @Path("aggregations")
  List<String> listAggregations()
    throws RESTError;

  @GET
  @Path("aggregations/{id}")
  AggregationType getAggregation(@PathParam("id") String id)
    throws RESTError;

  @DELETE
  @Path("aggregations/{id}")
  void deleteAggregation(@PathParam("id") String id)
    throws RESTError;

  @PUT
  @Path("aggregations/{id}")
  void updateAggregation(@PathParam("id") String id, AggregationType aggregation)
    throws RESTError;

  /**
   * aggregations/schema is a literal path that also fits the aggregations/{id} template; JAX-RS
   * prefers the template with more literal characters, so a GET for schema reaches this method,
   * not getAggregation.
   */
  @GET
  @Path("aggregations/schema")
  ObjectType aggregationsSchema()
    throws RESTError;

  /**
   * Job status reply bound by Jackson through the annotated constructor. The named fields are
   * final and set only there, while JSON keys the constructor does not bind go into
   * additionalProperties through the any-setter.
   */
  class AggregationStatus {
    /**
     * Catch-all for JSON keys with no named property; it is mutable, returned as is by
     * getAdditionalProperties, and counted in equals and hashCode.
     */
    protected final Map<String, Object> additionalProperties = new HashMap<>();
    private final String state;
    private final String jobId;
    @JsonProperty("aggregation_time_date")
    private final String aggregationTimeDate;
    private final AggregationType aggregation;
    @JsonProperty("output_collection")
    private final String outputCollection;
    /**
     * The JSON keys NOW and NOW_date keep their upper-case spelling, so the annotation values must
     * match exactly or these fields will not bind.
     */
    @JsonProperty("NOW")
    private final long now;
    @JsonProperty("NOW_date")
    private final String nowDate;
    private final String collection;
    @JsonProperty("aggregation_time")
    private final long aggregationTime;
    @JsonProperty("compound_id")
    private final String compoundId;

    /**
     * Jackson matches each parameter by its JsonProperty name, not by position, so the order here
     * differs freely from the field order; a missing string key arrives as null.
     */
    @JsonCreator
    public AggregationStatus(
      @JsonProperty("state") String state,
      @JsonProperty("jobId") String jobId,
      @JsonProperty("aggregation") AggregationType aggregation,
      @JsonProperty("output_collection") String outputCollection,
      @JsonProperty("NOW") long now,
      @JsonProperty("NOW_date") String nowDate,
      @JsonProperty("aggregation_time") long aggregationTime,
      @JsonProperty("aggregation_time_date") String aggregationTimeDate,
      @JsonProperty("collection") String collection,
      @JsonProperty("compound_id") String compoundId) {
      this.state = state;
      this.jobId = jobId;
      this.aggregationTimeDate = aggregationTimeDate;
      this.aggregation = aggregation;
      this.outputCollection = outputCollection;
      this.now = now;
      this.nowDate = nowDate;
      this.collection = collection;
      this.aggregationTime = aggregationTime;
      this.compoundId = compoundId;
    }

    @JsonProperty("state")
    public String getState() {
      return state;
    }

    @JsonProperty("jobId")
    public String getJobId() {
      return jobId;
    }

    @JsonProperty("aggregation_time_date")
    public String getAggregationTimeDate() {
      return aggregationTimeDate;
    }

    @JsonProperty("aggregation")
    public AggregationType getAggregation() {
      return aggregation;
    }

    @JsonProperty("output_collection")
    public String getOutputCollection() {
      return outputCollection;
    }

    @JsonProperty("NOW")
    public long getNow() {
      return now;
    }

    @JsonProperty("NOW_date")
    public String getNowDate() {
      return nowDate;
    }

    @JsonProperty("collection")
    public String getCollection() {
      return collection;
    }

    @JsonProperty("aggregation_time")
    public long getAggregationTime() {
      return aggregationTime;
    }

    @JsonProperty("compound_id")
    public String getCompoundId() {
      return compoundId;
    }

    /**
     * Called by Jackson for each key not bound by the constructor; a repeated key overwrites the
     * earlier value, as HashMap.put does.
     */
    @JsonAnySetter
    public void addAdditionalProperty(final String key, final Object value) {
      additionalProperties.put(key, value);
    }

    /**
     * Jackson writes these entries out as top-level keys beside the named properties, so extra
     * keys survive a read and write round trip.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
      return additionalProperties;
    }

    /**
     * Compares every field, including the extra-key map; the two longs are compared directly and
     * each reference field is checked in a null-safe way.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof AggregationStatus)) return false;

      final AggregationStatus that = (AggregationStatus) o;

      if (aggregationTime != that.aggregationTime) return false;
      if (now != that.now) return false;
      if (additionalProperties != null ? !additionalProperties.equals(that.additionalProperties) : that.additionalProperties != null) return false;
      if (aggregation != null ? !aggregation.equals(that.aggregation) : that.aggregation != null) return false;
      if (aggregationTimeDate != null ? !aggregationTimeDate.equals(that.aggregationTimeDate) : that.aggregationTimeDate != null) return false;
      if (collection != null ? !collection.equals(that.collection) : that.collection != null) return false;
      if (compoundId != null ? !compoundId.equals(that.compoundId) : that.compoundId != null) return false;
      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      if (nowDate != null ? !nowDate.equals(that.nowDate) : that.nowDate != null) return false;
      if (outputCollection != null ? !outputCollection.equals(that.outputCollection) : that.outputCollection != null) return false;
      if (state != null ? !state.equals(that.state) : that.state != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Starts from the extra-key map and folds in each field with the multiplier 31, covering the
      // same fields that equals compares.
      int result = additionalProperties != null ? additionalProperties.hashCode() : 0;
      result = 31 * result + (state != null ? state.hashCode() : 0);
      result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
      result = 31 * result + (aggregationTimeDate != null ? aggregationTimeDate.hashCode() : 0);
      result = 31 * result + (aggregation != null ? aggregation.hashCode() : 0);
      result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
      // Mixes the high and low 32 bits of the long, as Long.hashCode does; for example now =
      // 4294967297 gives 4294967297 ^ 1 = 4294967296, whose low 32 bits cast to 0.
      result = 31 * result + (int) (now ^ (now >>> 32));
      result = 31 * result + (nowDate != null ? nowDate.hashCode() : 0);
      result = 31 * result + (collection != null ? collection.hashCode() : 0);
      result = 31 * result + (int) (aggregationTime ^ (aggregationTime >>> 32));
      result = 31 * result + (compoundId != null ? compoundId.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "AggregationStatus{" +
        "additionalProperties=" + additionalProperties +
        ", state='" + state + '\'' +
        ", jobId='" + jobId + '\'' +
        ", aggregationTimeDate=" + aggregationTimeDate +
        ", aggregation=" + aggregation +
        ", outputCollection='" + outputCollection + '\'' +
        ", now=" + now +
        ", nowDate=" + nowDate +
        ", collection='" + collection + '\'' +
        ", aggregationTime=" + aggregationTime +
        ", compoundId='" + compoundId + '\'' +
        '}';
    }
  }

  /**
   * ignoreUnknown lets a reply with extra fields still bind to the single activeJobs property.
   */
  @JsonIgnoreProperties(ignoreUnknown=true)
  class JobList implements Combinable<JobList> {

    final Map<String, List<String>> activeJobs;

    /**
     * A non-null map is wrapped read-only, so callers of getActiveJobs cannot change it through
     * this object, though the wrapper is a view and the lists inside stay as given; a null map
     * stays null.
     */
    @JsonCreator
    public JobList(@JsonProperty("activeJobs") Map<String, List<String>> activeJobs) {
      if (activeJobs != null) {
        this.activeJobs = Collections.unmodifiableMap(activeJobs);
      } else {
        this.activeJobs = activeJobs;
      }
    }

    public Map<String, List<String>> getActiveJobs() {
      return activeJobs;
    }

    /**
     * Merges two lists key by key: each key's result holds this object's ids followed by the
     * other's, with duplicates kept. For example {c1:[a]} combined with {c1:[b], c2:[d]} gives
     * {c1:[a,b], c2:[d]}. A null other returns this object unchanged.
     */
    @Override
    public JobList combine(JobList other) {
      if (other == null) {
        return this;
      }
      // ArrayListMultimap keeps insertion order per key and allows repeats, which gives the append
      // behaviour; putAll with an empty list adds nothing, so a key with no ids drops out of the
      // result.
      ListMultimap<String, String> multimap = ArrayListMultimap.create();
      for (Map.Entry<String, List<String>> entry : activeJobs.entrySet()) {
        multimap.putAll(entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String,List<String>> entry : other.getActiveJobs().entrySet()) {
        multimap.putAll(entry.getKey(), entry.getValue());
      }
      // Multimaps.asMap exposes the multimap as a Map of Lists, which the constructor then wraps
      // read-only.
      return new JobList(Multimaps.asMap(multimap));
    }

    /**
     * An error from one part leaves the accumulated list as it is, so a failed part adds no jobs.
     */
    @Override
    public JobList combineError(Throwable error) {
      return this;
    }

    @Override
    public String toString() {
      return "JobList{" +
        "activeJobs=" + activeJobs +
        '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof JobList)) return false;

      JobList jobList = (JobList) o;

      if (activeJobs != null ? !activeJobs.equals(jobList.activeJobs) : jobList.activeJobs != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return activeJobs != null ? activeJobs.hashCode() : 0;
    }
  }
}
