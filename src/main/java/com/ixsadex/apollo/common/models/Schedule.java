package com.ixsadex.apollo.common.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A schedule of the scheduler: the call to make, from startTime to endTime, once or every interval
 * repeatUnits (MONTH and WEEK: on the interval-th day of each month or week). creatorType and
 * creatorId tell who made it. An inactive schedule is kept but not run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {

  public enum RepeatUnit {
    SECOND, MINUTE, HOUR, DAY, WEEK, MONTH
  }

  public String id;
  public String creatorType;
  public String creatorId;
  /**
   * Both times are public and may be null; nothing here checks that the start comes before the
   * end.
   */
  public Date startTime;
  public Date endTime;
  public RepeatUnit repeatUnit;
  public int interval;
  /**
   * New schedules, and JSON without "active", are active.
   */
  public boolean active = true;
  public CallParams callParams;

  @Override
  public String toString() {
    return "Schedule[id=" + id + ", creatorType=" + creatorType + ", creatorId=" + creatorId + ", startTime=" + startTime
        + ", endTime=" + endTime + ", repeatUnit=" + repeatUnit + ", interval=" + interval + ", active=" + active
        + ", callParams=" + callParams + "]";
  }
}
