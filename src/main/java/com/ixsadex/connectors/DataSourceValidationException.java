/*
 * Carries a message plus a list of ValidationError entries describing why a data source failed
 * validation. Every constructor ends in the three-argument one, which copies the given errors into
 * this exception's own list. The short forms wrap the message, or the cause's message, in one
 * error with code "value.not.allowed". toString joins the message and the errors without a stack
 * trace.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception for data source validation errors.
 */
public class DataSourceValidationException extends Exception {
	// a list of validation errors associated with this exception
	private List<ValidationError> errors = new ArrayList<>();

  private static final long serialVersionUID = -3538382812801819133L;
  
  public DataSourceValidationException(String msg) {
    this(msg, (Throwable) null, Collections.singletonList(new ValidationError("", "value.not.allowed", msg)));
  }

  public DataSourceValidationException(String key, String msg) {
    this(msg, (Throwable) null, Collections.singletonList(new ValidationError(key, "value.not.allowed", msg)));
  }

	public DataSourceValidationException(String msg, ValidationError error) {
		this(msg, (Throwable) null, Collections.singletonList(error));
	}

	public DataSourceValidationException(String msg, List<ValidationError> errors) {
		this(msg, (Throwable) null, errors);
	}

  public DataSourceValidationException(String msg, Throwable cause) {
    // The cause must not be null here, because its message is read to build the single error.
    this(msg, cause, Collections.singletonList(new ValidationError("", "value.not.allowed", cause.getMessage())));
  }

	public DataSourceValidationException(String msg, Throwable cause, List<ValidationError> errors) {
		super(msg, cause);
		// A null list leaves errors empty. A non-null one is copied, so later changes to the
		// caller's list don't reach this exception.
		if (errors != null) {
			this.errors.addAll(errors);
		}
	}

	/**
	 * Returns the live internal list, so anything added to it also shows up in toString.
	 */
	public List<ValidationError> getErrors() {
		return errors;
	}

	// do not display stack trace
	@Override
	public String toString() {
		String res = this.getMessage();
		if (res == null) {
			res = "";
		}
		// With message "bad" and one error, the result is "bad, errors: [...]". With a null
		// message it is just "errors: [...]", and with no errors only the message is returned.
		if (!errors.isEmpty()) {
			if (res.length() > 0) {
				res += ", ";
			}
			res += "errors: " + errors.toString();
		}

		return res;
	}
}
