/*
 * Runs an in-memory Quartz scheduler that turns stored Schedule records into Quartz jobs and
 * triggers, and records scheduler lifecycle events in the history store. start builds the
 * scheduler and replays every stored schedule through putSchedule without persisting it again.
 * putSchedule, deleteSchedule and deleteSchedules change both the SchedulerStore and Quartz, and
 * are rejected with 503 while the suspended flag is set. The shared scheduler field is null before
 * start and after stop, so most methods that touch Quartz check it for null first. Jobs created
 * here live in Quartz's default group and are named by schedule id.
 */
package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.HistoryStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.NthIncludedDayTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SchedulerComponent {
  private static final Logger LOG = LoggerFactory.getLogger(SchedulerComponent.class);

  /**
   * Milliseconds that stopSchedulerJob and stopAllJobs keep polling and re-interrupting running
   * jobs before giving up, that is 30 seconds.
   */
  private static final int DELETE_TIMEOUT = 30000;
  /**
   * Pool size that start uses whenever threadCount is zero or negative.
   */
  private static final int DEFAULT_THREAD_COUNT = 10;

  static {
    // Set at class load, before any Quartz scheduler is created, so that Quartz skips its update
    // check.
    System.setProperty("org.terracotta.quartz.skipUpdateCheck","true");
  }

  /**
   * Null until start succeeds and null again after stop; each start replaces it with a new
   * scheduler.
   */
  private Scheduler scheduler;
  private int threadCount = DEFAULT_THREAD_COUNT;

  private final ObjectMapper mapper;
  private final SchedulerStore store;
  private final HistoryStore history;
  private final SchedulerQuartzJobFactory jobFactory;
  /**
   * Set by suspend and cleared by start and resume; while it is true, ensureNotSuspended rejects
   * putSchedule, deleteSchedule and deleteSchedules.
   */
  private boolean suspended;

  /**
   * Optional global trigger listener; it is attached only if it is set before start runs.
   */
  TriggerListener listener;

  @Inject
  public SchedulerComponent(ObjectMapper mapper, SchedulerStore store, HistoryStore history,
      SchedulerQuartzJobFactory jobFactory) throws RESTError {
    this.mapper = mapper;
    this.store = store;
    this.jobFactory = jobFactory;
    this.history = history;
  }

  public void start() throws RESTError {
    Date start = new Date();
    // Cleared before initJobs runs, so that its putSchedule calls are not rejected by
    // ensureNotSuspended.
    suspended = false;
    LOG.info("Starting scheduler " + getClass().getSimpleName());
    // Each start takes its name from the current millis, e.g. "scheduler_1000" at 1000 ms, so a
    // restart after stop asks the factory for a new name rather than an earlier one.
    String name = "scheduler_" + start.getTime();

    if (threadCount <= 0) {
      threadCount = DEFAULT_THREAD_COUNT;
    }

    DirectSchedulerFactory schedFactory = DirectSchedulerFactory.getInstance();

    SimpleThreadPool threadPool = new SimpleThreadPool(threadCount, Thread.NORM_PRIORITY);


    // we don't want the scheduler threads to block JVM shutdown
    threadPool.setMakeThreadsDaemons(true);

    // Recorded whether startup succeeds or fails; any error is rethrown only after the event has
    // been stored.
    HistoryEvent he = new HistoryEvent(start, null, "scheduler", "start", null, null, null);
    RESTError err = null;
    try {
      threadPool.initialize();

      // Jobs and triggers are held in memory only, so initJobs rebuilds them from the
      // SchedulerStore on every start.
      JobStore jobStore = new RAMJobStore();

      schedFactory.createScheduler(name, name, threadPool, jobStore);
      scheduler = schedFactory.getScheduler(name);
      // Quartz creates Job instances through the injected factory instead of its default one.
      scheduler.setJobFactory(jobFactory);
      // The listener is registered before the scheduler starts, so it sees every trigger firing.
      if (listener != null) {
        scheduler.addGlobalTriggerListener(listener);
      }
      scheduler.start();
    } catch (SchedulerException se) {
      err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, se);
    }

    // Stored schedules are replayed only after Quartz has started; if Quartz fails, the replay is
    // skipped and the Quartz error is reported instead.
    if (err == null) {
      try {
        initJobs();
      } catch (RESTError e) {
        err = e;
      }
    }

    he.end = new Date();
    if (err != null) {
      he.error = err;
      he.status = "error";
    } else {
      he.status = "ok";
    }
    history.addServiceHistory("scheduler", he);

    if (err != null) {
      throw err;
    }
  }

  /**
   * Replays stored schedules into Quartz with persist set to false, because they already come from
   * the store. A schedule whose job already exists, or whose check or scheduling throws, is logged
   * and skipped, so one bad record does not stop the rest. Only a failing store.getItems makes
   * this method throw.
   */
  private void initJobs() throws RESTError {
    List<Schedule> schedules = store.getItems();
    for (Schedule s : schedules) {
        try {
          if (jobExists(s.id)) {
            LOG.warn("initJobs: job " + s.id + " already exists, skipping...");
            continue;
          }
        } catch (Exception se) {
          LOG.warn("initJobs: error checking jobExists(" + s.id + "), skipping...", se);
          continue;
        }
        try {
          putSchedule(s, SchedulerJob.class, false);
        } catch (Exception e) {
          LOG.warn("initJobs: error putSchedule(" + s.id + "), skipping...", e);
        }
    }
  }

  /**
   * Sets the flag first, so schedule changes are refused even if pausing fails; triggers are
   * paused only when the scheduler has started. A pause failure is logged, stored in history as a
   * warning and then thrown.
   */
  public void suspend() throws RESTError {
    suspended = true;
    HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "suspend", null, null, null);
    try {
      if (scheduler != null && scheduler.isStarted()) {
        scheduler.pauseAll();
      }
      he.status = "ok";
    } catch (SchedulerException e) {
      he.status = "warning";
      String msg = "Could not pause all schedules";
      RESTError err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, e);
      he.error = err;
      LOG.warn(msg, e);
    }
    he.end = new Date();
    history.addServiceHistory("scheduler", he);
    if (he.error != null) {
      throw he.error;
    }
  }

  public boolean isSuspended() {
    return suspended;
  }

  private void ensureNotSuspended() throws RESTError {
    if (suspended) {
      throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, SchedulerErrors.Suspended);
    }
  }

  /**
   * Clears the flag even if resuming the triggers fails; failures are handled the same way as in
   * suspend.
   */
  public void resume() throws RESTError {
    suspended = false;
    HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "resume", null, null, null);
    try {
      if (scheduler != null && scheduler.isStarted()) {
        scheduler.resumeAll();
      }
      he.status = "ok";
    } catch (SchedulerException e) {
      he.status = "warning";
      String msg = "Could not resume all schedules";
      RESTError err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, e);
      he.error = err;
      LOG.warn(msg, e);
    }
    he.end = new Date();
    history.addServiceHistory("scheduler", he);
    if (he.error != null) {
      throw he.error;
    }
  }

  /**
   * Checks the persisted store only, not Quartz; compare jobExists.
   */
  public boolean scheduleExists(String id) throws RESTError {
    return store.hasItem(id);
  }

  /**
   * Looks up the Quartz job by name in the default group, and returns false when no scheduler
   * exists yet.
   */
  public boolean jobExists(String jobName) throws RESTError {
    if (scheduler == null) {
      return false;
    }
    try {
      return scheduler.getJobDetail(jobName, Scheduler.DEFAULT_GROUP) != null;
    } catch (SchedulerException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
    }
  }

  /**
   * Runs the schedule as a SchedulerJob and persists it to the store.
   */
  public Map<String, Object> putSchedule(Schedule schedule) throws RESTError {
    return putSchedule(schedule, SchedulerJob.class,  true);
  }

  /**
   * Synchronized so that concurrent puts and deletes cannot interleave the lookup, delete and
   * schedule steps. When persist is true, the store is written before Quartz is touched, so a
   * Quartz failure below leaves the record stored; that failure is rethrown as a Quartz RESTError.
   */
  public synchronized Map<String, Object> putSchedule(Schedule schedule,
      Class<? extends Job> jobClass, boolean persist) throws RESTError {
    ensureNotSuspended();
    if (persist) {
      store.putItem(schedule.id, schedule);
    }
    try {
      JobDetail jobDetail = scheduler.getJobDetail(schedule.id,
              Scheduler.DEFAULT_GROUP);
      // An existing job with this id means the schedule is being replaced.
      boolean reschedule = false;
      if (jobDetail != null) {
        reschedule = true;
      }
      // A new JobDetail is built each time, so its data map reflects the new schedule.
      jobDetail = new JobDetail(schedule.id, Scheduler.DEFAULT_GROUP, jobClass);
      JobDataMap dataMap = jobDetail.getJobDataMap();
      dataMap.put("id", schedule.id);
      // Jackson converts the Schedule into a plain map of its properties, so the job data holds
      // map values rather than the bean.
      Map<String, Object> m = mapper.convertValue(schedule, Map.class);
      dataMap.put("schedule", m);

      // The old job and its triggers are removed first, because Quartz refuses to schedule a job
      // under a name that already exists. A failed delete is only logged.
      if (reschedule) {
        if (!scheduler.deleteJob(schedule.id, Scheduler.DEFAULT_GROUP)) {
          LOG.warn("Unable to delete existing Quartz job " + schedule.id);
        }
      }
      // An inactive schedule gets no job. Any previous job was deleted above, so deactivating a
      // schedule removes it from Quartz, while the returned map still describes it.
      if (schedule.active) {
        Trigger trigger = createTrigger(schedule);
        dataMap.put("trigger", trigger.getName());
        scheduler.scheduleJob(jobDetail, trigger);

        LOG.info("### putSchedule(" + schedule.id + "), scheduled Quartz job "+jobDetail.getJobDataMap().getWrappedMap());
      }

      // Returns the job data: the id, the schedule as a map and, for active schedules, the trigger
      // name.
      return dataMap;
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz,
              "Error during job initialization", e);
    }

  }

  /**
   * Quartz errors are logged and swallowed so that the store entry and its history are still
   * removed; a suspended scheduler or a store failure still throws.
   */
  public synchronized void deleteSchedule(String id) throws RESTError {
    ensureNotSuspended();
    try {
      JobDetail jobDetail = scheduler.getJobDetail(id,
          Scheduler.DEFAULT_GROUP);
      if (jobDetail != null) {
        scheduler.deleteJob(id, Scheduler.DEFAULT_GROUP);
      }
    } catch (Exception e) {
      LOG.warn("Exception deleting Quartz job id=" + id + ", continuing...", e);
    }

    store.deleteItem(id);
    history.clearItemHistory("scheduler", id);
  }

  /**
   * Returns null when the store has no item with this id.
   */
  public Schedule getSchedule(String id) throws RESTError {
    return  store.getItem(id).orNull();
  }

  /**
   * Deletes every schedule that matches the creator filters and returns the ids that were actually
   * deleted; a schedule whose deletion throws is logged and left out. It calls the synchronized
   * deleteSchedule while holding the same monitor, which works because Java monitors are
   * reentrant.
   */
  public synchronized List<String> deleteSchedules(String creatorType, String creatorId) throws RESTError {
    ensureNotSuspended();
    List<Schedule> schedules = store.getItems();
    List<Schedule> selected = select(schedules, creatorType, creatorId);
    List<String> deleted = new LinkedList<>();
    for (Schedule s : selected) {
      try {
        deleteSchedule(s.id);
        deleted.add(s.id);
      } catch (RESTError re) {
        LOG.warn("Deleting schedule id=" + s.id + " failed, continuing...", re);
      }
    }
    return deleted;
  }

  /**
   * Keeps the schedules that match every non-null filter; a null filter matches anything, and with
   * both filters null the input list itself is returned. For example, creatorType "a" with a null
   * creatorId keeps each schedule whose creatorType equals "a", whatever its creatorId.
   */
  private List<Schedule> select(List<Schedule> all, String creatorType, String creatorId) {
    if (all.isEmpty()) {
      return Collections.emptyList();
    }
    if (creatorType == null && creatorId == null) {
      return all;
    }
    List<Schedule> selected = new LinkedList<>();
    for (Schedule s : all) {
      boolean select = true;
      if (creatorType != null) {
        select = select && creatorType.equals(s.creatorType);
      }
      if (creatorId != null) {
        select = select && creatorId.equals(s.creatorId);
      }
      if (select) {
        selected.add(s);
      }
    }
    return selected;
  }

  /**
   * Reads only the store, so it also works while suspended or before start.
   */
  public List<Schedule> getSchedules(String creatorType, String creatorId) throws RESTError {
    List<Schedule> schedules = store.getItems();
    return select(schedules, creatorType, creatorId);
  }

  /**
   * Lists the data maps of the Quartz jobs in the default group, or an empty list when there is no
   * scheduler. A job removed between listing the names and reading it is skipped.
   */
  public List<Map<String, Object>> getSchedulerJobs() throws Exception {
    if (scheduler == null) {
      return Collections.emptyList();
    }
    String[] jobNames = scheduler.getJobNames(Scheduler.DEFAULT_GROUP);
    List<Map<String, Object>> res = new LinkedList<Map<String, Object>>();
    for (String jobName : jobNames) {
      JobDetail job = scheduler.getJobDetail(jobName, Scheduler.DEFAULT_GROUP);
      if (job != null) {
        res.add(job.getJobDataMap().getWrappedMap());
      }
    }
    return res;
  }

  /**
   * Returns the job's data map, or null when there is no scheduler or no such job.
   */
  public Map<String, Object> getSchedulerJob(String id) throws Exception {
    if (scheduler == null) {
      return null;
    }
    JobDetail job = scheduler.getJobDetail(id, Scheduler.DEFAULT_GROUP);
    if (job == null) {
      return null;
    }
    return job.getJobDataMap().getWrappedMap();
  }

  /**
   * Shared by all instances and started at Long.MIN_VALUE; each trigger takes the next value, so
   * names stay distinct even for the same id and start time.
   */
  private static AtomicLong triggerNumber = new AtomicLong(Long.MIN_VALUE);

  /**
   * Builds the trigger for an active schedule. With a repeat unit and a positive interval, it
   * repeats indefinitely every interval times the unit's length, or uses an NthIncludedDayTrigger
   * for MONTH and WEEK; otherwise it fires once. The start defaults to now and the end to one year
   * after the start, and an end before the start throws.
   */
  private Trigger createTrigger(Schedule schedule) throws Exception {
    Trigger trigger = null;
    if (schedule.repeatUnit != null) {
      int repeatCount = SimpleTrigger.REPEAT_INDEFINITELY;
      // this if necessary to prevent infinite cycling
      int interval = schedule.interval;
      if (interval > 0) {
        switch (schedule.repeatUnit) {
          case DAY:
            // The interval is widened to long before the multiply, so large intervals do not
            // overflow int; 2 days gives 2 * 86400000 = 172800000 ms.
            trigger = createRepeatTrigger(repeatCount, interval * 86400000L);
            break;
          case HOUR:
            trigger = createRepeatTrigger(repeatCount, interval * 3600000L);
            break;
          case MINUTE:
            trigger = createRepeatTrigger(repeatCount, interval * 60000L);
            break;
          case SECOND:
            trigger = createRepeatTrigger(repeatCount, interval * 1000L);
            break;
          case MONTH:
            // For MONTH and WEEK, the interval becomes N of an NthIncludedDayTrigger, and the
            // second argument selects its interval type.
            trigger = createNthTrigger(interval, 1);
            break;
          case WEEK:
            trigger = createNthTrigger(interval, 3);
            break;
          default:
            LOG.info("No Repeat units specified, assuming milliseconds");
            // Any other unit uses the interval as raw milliseconds.
            trigger = createRepeatTrigger(repeatCount, interval);
            break;
        }
      } else {
        // A zero or negative interval falls back to a single firing.
        trigger = new SimpleTrigger();
      }
    } else {
      // create a trigger with no repetitions
      trigger = new SimpleTrigger();
    }
    Date startTime = schedule.startTime;
    if (startTime == null)
      startTime = new Date();
    Date endTime = schedule.endTime;
    if (endTime == null)
      endTime = new Date(startTime.getTime() + 365*1000*24*60*60L); // one year
    trigger.setStartTime(startTime);
    trigger.setEndTime(endTime);
    // Equal start and end times pass; only an end strictly before the start is rejected.
    if (endTime.before(startTime)) {
      LOG.warn("Job's start time is after its end time!");
      throw new Exception("startTime=" + startTime + " > endTime=" + endTime);
    } else {
      // For schedule "s1" starting at 1000 ms, the first trigger is named
      // "s1_1000_-9223372036854775808".
      trigger.setName(schedule.id + "_"
          + trigger.getStartTime().getTime() + "_" + triggerNumber.getAndIncrement());
      trigger.setJobName(schedule.id);
      int jobPri = 5;
      // Repeats the smart misfire policy that the helpers already set, so a single-shot
      // SimpleTrigger gets it too.
      trigger.setMisfireInstruction(Trigger.MISFIRE_INSTRUCTION_SMART_POLICY);
      trigger.setPriority(jobPri);
      LOG.info("-trigger=" + trigger + ", startTime=" + startTime
          + ", endTime=" + endTime);
    }
    return trigger;
  }

  /**
   * Builds a SimpleTrigger that repeats repeatCount times every repeatTime ms; the callers here
   * pass REPEAT_INDEFINITELY.
   */
  private Trigger createRepeatTrigger(int repeatCount, long repeatTime) {
    SimpleTrigger result = new SimpleTrigger();
    result.setRepeatCount(repeatCount);
    result.setRepeatInterval(repeatTime);
    result.setMisfireInstruction(Trigger.MISFIRE_INSTRUCTION_SMART_POLICY);
    return result;
  }

  /**
   * Builds an NthIncludedDayTrigger that fires on day n of the period chosen by intervalType.
   */
  private Trigger createNthTrigger(int n, int intervalType) {
    NthIncludedDayTrigger result = new NthIncludedDayTrigger();
    result.setN(n);
    result.setIntervalType(intervalType);
    result.setMisfireInstruction(Trigger.MISFIRE_INSTRUCTION_SMART_POLICY);
    return result;
  }

  /**
   * Interrupt specific job
   * @param jobName name of the job to interrupt
   * @return true if operation has been successful
   * @throws org.quartz.SchedulerException
   */
  public boolean stopSchedulerJob(String jobName) throws SchedulerException {
    if (scheduler == null) {
      return false;
    }
    // Exceptions from interrupt propagate to the caller. The loop below then polls continuously
    // for up to DELETE_TIMEOUT ms and re-interrupts while the job is still executing. A true
    // result means the job stopped running, not that it was removed from Quartz.
    scheduler.interrupt(jobName, Scheduler.DEFAULT_GROUP);
    // check that the job no longer exists
    long time = System.currentTimeMillis();
    List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
    List<String> names = getNames(executingJobs);
    if (LOG.isInfoEnabled()) {
      LOG.info("Stopping: " + jobName);
    }
    long deleteTimeout = time + DELETE_TIMEOUT;
    while (time < deleteTimeout && names.contains(jobName)) {
      executingJobs = scheduler.getCurrentlyExecutingJobs();
      names = getNames(executingJobs);
      for (JobExecutionContext context : executingJobs) {
        // Interrupt again in case it missed the first interrupt
        if (jobName.equals(context.getJobDetail().getName())) {
          scheduler.interrupt(context.getJobDetail().getName(),
              Scheduler.DEFAULT_GROUP);
        }
      }
      time = System.currentTimeMillis();
    }
    executingJobs = scheduler.getCurrentlyExecutingJobs();
    names = getNames(executingJobs);
    if (names.contains(jobName)) {
      LOG.warn("Could not interrupt job:" + jobName);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Holds one name per running execution, so the same job can appear more than once.
   */
  private List<String> getNames(List<JobExecutionContext> executingJobs) {
    List<String> names = new ArrayList<String>();
    for (JobExecutionContext jec : executingJobs) {
      names.add(jec.getJobDetail().getName());
    }
    return names;
  }

  /**
   * Interrupt all running jobs
   * @return list of cancelled job names
   * @throws SchedulerException
   */
  public List<String> stopAllJobs() throws SchedulerException {
    if (scheduler == null) {
      return Collections.emptyList();
    }
    List<String> res = new LinkedList<String>();
    try {
      // put the scheduler in standby mode
      scheduler.standby();
      // The returned list holds the names of all jobs in the default group, whether or not they
      // were running.
      String[] jobNames = scheduler.getJobNames(Scheduler.DEFAULT_GROUP);
      if (jobNames.length > 0) {
        // add the names to the list
        res.addAll(Arrays.asList(jobNames));
      }
      // iterate over all the jobs and interrupt them
      for (int i = 0; i < jobNames.length; i++) {
        String name = jobNames[i];
        if (LOG.isInfoEnabled()) {
          LOG.info("Stopping: " + name);
        }
        scheduler.interrupt(name, Scheduler.DEFAULT_GROUP);
      }
      List<JobExecutionContext> executingJobs = scheduler
          .getCurrentlyExecutingJobs();
      long time = System.currentTimeMillis();
      long timeout = time + DELETE_TIMEOUT;
      // Until DELETE_TIMEOUT passes or nothing is running, each running job is interrupted again
      // and deleted from Quartz, so it will not fire again.
      while (time < timeout && executingJobs.size() > 0) {
        executingJobs = scheduler.getCurrentlyExecutingJobs();
        for (JobExecutionContext context : executingJobs) {
          // Interrupt again in case it missed the first interrupt
          scheduler.interrupt(context.getJobDetail().getName(),
              Scheduler.DEFAULT_GROUP);

          scheduler
              .deleteJob(context.getJobDetail().getName(), Scheduler.DEFAULT_GROUP);
        }
        time = System.currentTimeMillis();
      }
      if (scheduler.getCurrentlyExecutingJobs().size() > 0) {
        LOG.warn("Not all jobStates stopped in time");
      }
    } finally {
      // Leaves standby even when interrupting fails, so the remaining triggers fire again.
      if (scheduler.isInStandbyMode()) {
        scheduler.start();
      }
    }
    return res;
  }

  /**
   * Removes every Quartz job in the default group, with its triggers, while in standby, then
   * restarts firing. The SchedulerStore is untouched, so a later start recreates the jobs through
   * initJobs.
   */
  public void deleteAllJobs() throws SchedulerException {
    if (scheduler == null) {
      return;
    }
    try {
      scheduler.standby();
      String[] jobNames = scheduler.getJobNames(Scheduler.DEFAULT_GROUP);
      // iterate over all the jobs and delete them
      for (int i = 0; i < jobNames.length; i++) {
        String name = jobNames[i];
        if (LOG.isInfoEnabled()) {
          LOG.info("Deleting: " + name);
        }
        scheduler.deleteJob(name, Scheduler.DEFAULT_GROUP);
      }
    } finally {
      if (scheduler.isInStandbyMode()) {
        scheduler.start();
      }
    }
  }

  /**
   * A scheduler error counts as not running.
   */
  public boolean isRunning() {
    try {
      return scheduler != null && scheduler.isStarted();
    } catch (SchedulerException e) {
      LOG.warn("Scheduler error", e);
      return false;
    }
  }

  /**
   * Waits for running jobs to finish before shutting down, then clears the scheduler field even on
   * failure, so a later start builds a new scheduler. A given cause is stored under msg in the
   * history details, and a failure is recorded and then thrown. Returns at once when there is no
   * scheduler.
   */
  public void stop(String cause) throws RESTError {
    if (scheduler == null) {
      return;
    }
    HashMap<String, Object> details = null;
    if (cause != null) {
      details = new HashMap<String, Object>();
      details.put("msg", cause);
    }
    HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "stop", null, details, null);
    LOG.info("Stopping scheduler " + scheduler);
    RESTError err = null;
    try {
      scheduler.shutdown(true);
      he.status = "ok";
    } catch (SchedulerException e) {
      String msg = "Could not stop scheduler!";
      err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, e);
      LOG.warn(msg, e);
    }
    he.end = new Date();
    he.error = err;
    LOG.info("Scheduler shutdown");
    scheduler = null;
    history.addServiceHistory("scheduler", he);
    if (err != null) {
      throw err;
    }
  }
}
