/*
 * Defines the recommendation service's error types, each registered under the component "REC" with
 * its own code from 0 to 5 when the class is first loaded.
 */
package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.error.ErrorType;

public class RecommendationErrors {

  public static final String COMPONENT = "REC";
  public static final ErrorType RecommendationTypeNotSupported = register(0,"Recommendation type not supported");
  public static final ErrorType RecommendationPOST = register(1,"POST request not supported");
  public static final ErrorType NullQuery = register(2,"Search string not present");
  public static final ErrorType NullDocument = register(3,"Document Id not present");
  public static final ErrorType InvalidRequest = register(4,"Invalid Request");
  public static final ErrorType DisabledFeature = register(5,"Signals feature not enabled");


  /**
   * Every constant passes through here, so all of them share the COMPONENT tag and differ only in
   * code and message.
   */
  private static ErrorType register(int code, String message){
    return ErrorType.register(COMPONENT,code,message);
  }

}
