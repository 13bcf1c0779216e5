/*
 * Drives a started SchedulerComponent whose store lists no schedules and whose history store drops
 * events. Each test puts schedules built from JSON and reads back the Quartz trigger each one got,
 * by reflecting into the component's private scheduler field. The tests cover how repeat unit and
 * interval map to trigger types and intervals, the default and explicit end time, and the refusal
 * of an end before the start. They also cover how SchedulerLeaderSelectorListener reacts to
 * connection states. Every test gets a fresh component from start, and stop stops it afterwards.
 */
package com.ixsadex.apollo.service.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.HistoryStore;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.state.ConnectionState;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.NthIncludedDayTrigger;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * How the scheduler turns schedules into Quartz 1.x triggers, and how it stops and holds its
 * schedules when this node may no longer lead; an in-memory Quartz with no stored schedules.
 */
public class SchedulerRulesTest {

  /**
   * One day in milliseconds; the expected intervals and end times below are multiples of it.
   */
  private static final long DAY = 86400000L;
  /** Far enough ahead that no trigger fires during a test. */
  private static final long START = System.currentTimeMillis() + 10 * DAY;

  private final ObjectMapper mapper = ObjectMapperFactory.create();
  private SchedulerComponent component;

  @Before
  public void start() throws Throwable {
    // With getItems overridden, start finds no stored schedules, so only the ones a test puts
    // exist.
    SchedulerStore store = new SchedulerStore(null, new MetricRegistry(), mapper) {
      @Override
      public List<Schedule> getItems() {
        return Collections.emptyList();
      }
    };
    // History events are discarded, so the test needs no history backend.
    HistoryStore history = new HistoryStore(new MetricRegistry(), mapper) {
      @Override
      public void addServiceHistory(String service, HistoryEvent event) {
      }
    };
    component = new SchedulerComponent(mapper, store, history, new SchedulerQuartzJobFactory());
    component.start();
  }

  @After
  public void stop() throws Throwable {
    component.stop(null);
  }

  /** The trigger the schedule (JSON, its id "s") got, null if none. */
  private Trigger trigger(String json) throws Throwable {
    // Every schedule built by schedule() has the id s, so the lookup reads the triggers of the job
    // named s in Quartz's default group.
    component.putSchedule(mapper.readValue(json, Schedule.class), SchedulerJob.class, false);
    // The scheduler field is private; reflection is the only way this test reaches the triggers
    // created.
    Field field = SchedulerComponent.class.getDeclaredField("scheduler");
    field.setAccessible(true);
    Trigger[] triggers = ((Scheduler) field.get(component)).getTriggersOfJob("s", Scheduler.DEFAULT_GROUP);
    return triggers.length == 0 ? null : triggers[0];
  }

  private static String schedule(String fields) {
    return "{\"id\":\"s\",\"startTime\":" + START + fields + ",\"callParams\":{\"uri\":\"http://127.0.0.1:1/\"}}";
  }

  @Test
  public void repeatUnitsBecomeRepeatingAndNthIncludedDayTriggers() throws Throwable {
    // 3,000,000 seconds times 1000 gives 3,000,000,000 ms, above Integer.MAX_VALUE, so this checks
    // that the conversion is done in long arithmetic.
    SimpleTrigger seconds = (SimpleTrigger) trigger(schedule(",\"repeatUnit\":\"SECOND\",\"interval\":3000000"));
    assertEquals(3000000000L, seconds.getRepeatInterval());
    assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, seconds.getRepeatCount());
    // 30 days is 30 × 86,400,000 = 2,592,000,000 ms.
    assertEquals(30 * DAY, ((SimpleTrigger) trigger(schedule(",\"repeatUnit\":\"DAY\",\"interval\":30"))).getRepeatInterval());

    // Weeks and months get no fixed millisecond interval; the interval becomes N, the day within
    // each week or month on which Quartz fires.
    NthIncludedDayTrigger weekly = (NthIncludedDayTrigger) trigger(schedule(",\"repeatUnit\":\"WEEK\",\"interval\":2"));
    assertEquals(2, weekly.getN());
    assertEquals(NthIncludedDayTrigger.INTERVAL_TYPE_WEEKLY, weekly.getIntervalType());
    NthIncludedDayTrigger monthly = (NthIncludedDayTrigger) trigger(schedule(",\"repeatUnit\":\"MONTH\",\"interval\":15"));
    assertEquals(15, monthly.getN());
    assertEquals(NthIncludedDayTrigger.INTERVAL_TYPE_MONTHLY, monthly.getIntervalType());

    // no interval: once
    assertEquals(0, ((SimpleTrigger) trigger(schedule(",\"repeatUnit\":\"HOUR\",\"interval\":0"))).getRepeatCount());
  }

  @Test
  public void triggersEndAYearAfterTheStartUnlessToldAndNeverBeforeIt() throws Throwable {
    // A daily schedule with no endTime ends 365 days after START.
    Trigger trigger = trigger(schedule(",\"repeatUnit\":\"DAY\",\"interval\":1"));
    assertEquals(START, trigger.getStartTime().getTime());
    assertEquals(START + 365 * DAY, trigger.getEndTime().getTime());
    // An explicit endTime two days out is kept as given.
    assertEquals(START + 2 * DAY, trigger(schedule(",\"endTime\":" + (START + 2 * DAY))).getEndTime().getTime());
    try {
      // An end one day before START must be refused with a RESTError, and no job may be left
      // behind.
      trigger(schedule(",\"endTime\":" + (START - DAY)));
      fail("an end before the start was taken");
    } catch (RESTError e) {
      assertFalse(component.jobExists("s"));
    }
  }

  @Test
  public void aNodeThatMayHaveLostTheLeadHoldsThenStopsItsSchedules() throws Throwable {
    // stateChanged is called directly below with a null client, so no ZooKeeper connection is
    // involved.
    SchedulerLeaderSelectorListener leader = new SchedulerLeaderSelectorListener(component, null, null);
    trigger(schedule(""));
    // SUSPENDED holds the schedules: a put made now is refused with HTTP 503.
    leader.stateChanged(null, ConnectionState.SUSPENDED);
    try {
      trigger(schedule(""));
      fail("a schedule was taken while suspended");
    } catch (RESTError e) {
      assertEquals(503, e.getHttpStatus());
    }
    // RECONNECTED lifts the hold, so the same put succeeds and yields a trigger.
    leader.stateChanged(null, ConnectionState.RECONNECTED);
    assertTrue(trigger(schedule("")) != null);

    // LOST counts as losing the lead: the listener no longer leads, the component stops and its
    // job list is emptied.
    leader.stateChanged(null, ConnectionState.LOST);
    assertFalse(leader.isLeader());
    assertFalse(component.isRunning());
    assertTrue(component.getSchedulerJobs().isEmpty());
  }
}
