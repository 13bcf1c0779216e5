/*
 * Defines the scheduler's error types, each registered under the component tag "SCH" with its own
 * numeric code and message. Every constant is created by a static initializer, so registration
 * happens when the class is first loaded, in declaration order. The private helper forwards to
 * ErrorType.register with the component tag filled in.
 */
package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.error.ErrorType;

public class SchedulerErrors {
  
  public static final String COMPONENT = "SCH";
  /**
   * Codes run from 0 to 11 with one constant each, so a new type needs the next unused number.
   */
  public static final ErrorType Unknown        = register( 0, "An unknown scheduler error occurred");
  public static final ErrorType ScheduleAdd    = register( 1, "Schedule add failed");
  public static final ErrorType ScheduleUpdate = register( 2, "Schedule update failed");
  public static final ErrorType ScheduleDelete = register( 3, "Schedule delete failed");
  public static final ErrorType ScheduleGet    = register( 4, "Schedule get failed");
  public static final ErrorType ScheduleExecute= register( 5, "Schedule execution failed");
  public static final ErrorType InvalidRequest = register( 6, "Invalid Request");
  public static final ErrorType Serialize      = register( 7, "Serialization failed");
  public static final ErrorType Deserialize    = register( 8, "Deserializaiton failed");
  public static final ErrorType Persist        = register( 9, "Persisting failed");
  public static final ErrorType Quartz         = register(10, "Quartz-specific error");
  public static final ErrorType Suspended      = register(11, "Scheduler has been temporarily suspended");

  /**
   * Adds COMPONENT so each constant only states its code and message.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }

  
}
