/*
 * Declares the pipeline error types as constants, registered with ErrorType when the class is
 * first loaded, each under component "PIPE" with its own code.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Error types of the index and query pipeline services, registered under the "PIPE" prefix.
 */
public class PipelineErrors {
  public static final String COMPONENT = "PIPE";

  public static final ErrorType Unknown = register(0, "An unknown pipeline error occurred");
  public static final ErrorType UnknownPipeline = register(1, "Unknown pipeline");
  public static final ErrorType UnknownStage = register(2, "Unknown stage");
  public static final ErrorType UnknownStageType = register(3, "Unknown stage type");
  public static final ErrorType PipelineInitError = register(4, "The pipeline could not be initialized");
  public static final ErrorType PipelineRuntimeError = register(5, "The pipeline failed while running");

  /**
   * Every constant goes through here, so all share the component; codes 0 to 5 are each used once.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
