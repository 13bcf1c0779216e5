/*
 * Runs a stored schedule as a Quartz job and records the outcome. execute takes the job's name and
 * merged data map and passes them to doExecute. doExecute turns the "schedule" entry into a
 * Schedule with the Jackson mapper and, if the schedule is active, builds a Call from its
 * callParams and runs it. execute then writes a HistoryEvent marked "ok" or "error" to the
 * HistoryStore under "scheduler" and the job name. Only after that does it rethrow any failure as
 * a JobExecutionException, so Quartz sees errors that are already in the history.
 */
package com.ixsadex.apollo.service.scheduler;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.map.ObjectMapper;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerJob implements Job, InterruptableJob {
  
  private static final Logger LOG = LoggerFactory.getLogger(SchedulerJob.class);

  private CallFactory callFactory;
  private HistoryStore history;
  private ObjectMapper mapper;

  @Inject
  public SchedulerJob(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, CallFactory callFactory, HistoryStore history, ObjectMapper mapper) {
    this.callFactory = callFactory;
    this.history = history;
        this.mapper = mapper;
  }
  
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    String instName = context.getJobDetail().getName();
    String instGroup = context.getJobDetail().getGroup();
    if (LOG.isInfoEnabled()) { LOG.info("Executing job: " + instName + " Group: " + instGroup); }
    // Quartz merges the job detail's data with the trigger's data here, and trigger values take
    // precedence.
    JobDataMap dataMap = context.getMergedJobDataMap();
    RESTError err = null;
    // The event starts with the current time; end, status, error and details are filled in after
    // the run.
    HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "execute", null, null, null);
    try {
      Map<String,Object> res = doExecute(instName, dataMap);
      // A null result means doExecute found the schedule inactive. That counts as a failure, since
      // the job should not be firing, and it ends up wrapped as a Quartz error below.
      if (res == null) {
        throw new Exception("schedule.active == false, but job is scheduled to run");
      }
      he.details = res;
    } catch (RESTError re) {
      err = re;
    } catch (Exception e) {
      err = new RESTError(Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
    }
    he.end = new Date();
    he.error = err;
    if (err != null) {
      he.status = "error";
    } else {
      he.status = "ok";
    }
    // History is written before any rethrow, so failed runs are recorded too. A failure to store
    // history is only logged, so it never replaces the job's own outcome.
    try {
      history.addItemHistory("scheduler", instName, he);
    } catch (RESTError e) {
      LOG.warn("Exception adding item history " + he, e);
    }
    if (err != null) {
      throw new JobExecutionException(err);
    }
  }

  /**
   * Does nothing, so a running call keeps going when Quartz asks for an interrupt.
   */
  @Override
  public void interrupt() throws UnableToInterruptJobException {}

  /**
   * Returns the call's result, an empty map if the call returned null, or null if the schedule is
   * inactive. It throws Deserialize when the entry is missing or cannot be converted, and
   * ScheduleExecute when building or running the call fails.
   */
  protected Map<String,Object> doExecute(String id, JobDataMap dataMap) throws RESTError {
    Map<String,Object> jsonSchedule = (Map) dataMap.get("schedule");
    if (jsonSchedule == null) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Deserialize, "Data map doesn't have serialized schedule id=" + id +  ", unable to execute! dataMap=" + dataMap.getWrappedMap());
    }
    Schedule schedule = null;
    try {
      schedule = mapper.convertValue(jsonSchedule, Schedule.class);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Deserialize, "Error deserializing schedule JSON: " + jsonSchedule, e);
    }
    if (schedule.active) {
      try {
        LOG.info("Executing jobDetail: " + dataMap.getWrappedMap());
        Call call = callFactory.buildCall(schedule.callParams);
        Map<String, Object> res = call.execute();
        // Turning null into an empty map keeps execute from reading a successful call as an
        // inactive schedule.
        if (res == null) {
          res = Collections.emptyMap();
        }
        LOG.info("Finished executing schedule " + schedule.id + " res: " + res);
        return res;
      } catch (Exception e) {
        throw new RESTError(Status.INTERNAL_SERVER_ERROR, SchedulerErrors.ScheduleExecute, "Exception while executing schedule " + schedule, e);
      }
    }
    // The null returned here is the signal execute checks for an inactive schedule.
    LOG.info("Skipping execution of inactive job: " + jsonSchedule);
    return null;
  }

}
