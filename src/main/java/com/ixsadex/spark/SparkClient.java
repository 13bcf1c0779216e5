/*
 * Declares the contract for submitting Spark jobs and the status records that come back.
 * Submitting a job returns a SparkResponse, which is a future that also exposes an id and a list
 * of per-job statuses. Each SparkJobStatus pairs a Spark job id with Spark's stage info, and
 * SparkGroupStatus collects such statuses under a string id. Guice injects SparkUnavailableClient
 * when no other binding is configured.
 */
package com.ixsadex.spark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.ImplementedBy;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.spark.SparkStageInfo;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@ImplementedBy(SparkUnavailableClient.class)
public interface SparkClient extends Closeable {
  interface SparkResponse <T> extends ListenableFuture<T> {
    String getId();
    List<SparkJobStatus> getStatus();
  }

  <T, SC extends SparkJobConfig> SparkResponse<T> submitJob(SparkJob<T, SC> job);

  public class SparkJobStatus implements Serializable {
    @JsonProperty("id")
    final int jobId;
    @JsonProperty("stages")
    final List<SparkStageInfo> stageStatus;

    /**
     * The annotated parameters let a Jackson 2 mapper build a status from JSON with "id" and
     * "stages" fields.
     */
    public SparkJobStatus(@JsonProperty("id")int jobId,
                          @JsonProperty("stages")List<SparkStageInfo> stageStatus) {
      this.jobId = jobId;
      this.stageStatus = stageStatus;
    }

    @JsonProperty("id")
    public int getJobId() {
      return jobId;
    }

    /**
     * contentUsing applies StageInfoSerializer to each list element rather than to the list
     * itself. It is a Jackson 1 annotation, so only a Jackson 1 mapper honors it.
     */
    @JsonProperty("stages")
    @JsonSerialize(contentUsing = StageInfoSerializer.class)
    public List<SparkStageInfo> getStageStatus() {
      return stageStatus;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SparkJobStatus)) return false;

      SparkJobStatus that = (SparkJobStatus) o;

      if (jobId != that.jobId) return false;
      // Two statuses are equal when their job ids match and their stage lists are both null or
      // equal under List.equals.
      if (stageStatus != null ? !stageStatus.equals(that.stageStatus) : that.stageStatus != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Matches equals: for example, job id 3 with a null stage list hashes to 31 * 3 + 0 = 93.
      int result = jobId;
      result = 31 * result + (stageStatus != null ? stageStatus.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "SparkJobStatus{" +
        "jobId=" + jobId +
        ", stageStatus=" + stageStatus +
        '}';
    }
  }

  /**
   * Writes a stage's progress for the REST answers' mapper (Jackson 1), which finds no bean
   * properties on Spark's SparkStageInfo.
   */
  public class StageInfoSerializer extends JsonSerializer<SparkStageInfo> {
    @Override
    public void serialize(SparkStageInfo stage, JsonGenerator json, SerializerProvider provider) throws IOException {
      // Each stage becomes one flat object with a fixed field order, and submissionTime is written
      // as a number.
      json.writeStartObject();
      json.writeNumberField("stageId", stage.stageId());
      json.writeNumberField("currentAttemptId", stage.currentAttemptId());
      json.writeNumberField("submissionTime", stage.submissionTime());
      json.writeStringField("name", stage.name());
      json.writeNumberField("numTasks", stage.numTasks());
      json.writeNumberField("numActiveTasks", stage.numActiveTasks());
      json.writeNumberField("numCompletedTasks", stage.numCompletedTasks());
      json.writeNumberField("numFailedTasks", stage.numFailedTasks());
      json.writeEndObject();
    }
  }

  public class SparkGroupStatus implements Serializable {
    final String groupId;
    final List<SparkJobStatus> jobs;

    /**
     * As with SparkJobStatus, the annotated parameters let a Jackson 2 mapper build a group from
     * "id" and "jobs".
     */
    public SparkGroupStatus(@JsonProperty("id") String groupId,
                            @JsonProperty("jobs") List<SparkJobStatus> jobs) {
      this.groupId = groupId;
      this.jobs = jobs;
    }

    @JsonProperty("id")
    public String getGroupId() {
      return groupId;
    }

    @JsonProperty("jobs")
    public List<SparkJobStatus> getJobs() {
      return jobs;
    }
  }

}
