/*
 * Turns a list of ValidationError into a 400 RESTError under the INVALID error type. The list
 * appears twice: in the message, through its toString, and as the serialized "validationErrors"
 * property.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A 400 Bad Request answer listing the validation errors of the request, as "validationErrors" next
 * to the usual RESTError properties.
 */
public class RESTValidationError extends RESTError {
  private static final long serialVersionUID = 1L;

  /**
   * Because this is a static field, ErrorType.register runs once, when the class is initialized.
   */
  public static final ErrorType INVALID = ErrorType.register("VAL", 1, "Validation failed");

  private final List<ValidationError> validationErrors;

  public RESTValidationError(List<ValidationError> validationErrors) {
    // For a standard list, the message reads like "Validation errors: [ValidationError{field=name,
    // value=null, error=value.required}]".
    super(Response.Status.BAD_REQUEST, INVALID, "Validation errors: " + validationErrors);
    this.validationErrors = validationErrors;
  }

  public RESTValidationError(ValidationError validationError) {
    // Convenience form for a single error, wrapped in a one-element list.
    this(Collections.singletonList(validationError));
  }

  @JsonProperty("validationErrors")
  public List<ValidationError> getValidationErrors() {
    return validationErrors;
  }
}
