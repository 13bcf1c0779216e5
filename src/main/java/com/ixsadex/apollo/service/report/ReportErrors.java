/*
 * Declares the report component's error types, each registered under the component code REP with
 * its own numeric code and message; the report classes throw MissingRequeriedParams inside a
 * RESTError.
 */
package com.ixsadex.apollo.service.report;

import com.ixsadex.apollo.common.error.ErrorType;

public class ReportErrors {

	public static final String COMPONENT = "REP";

	public static final ErrorType CollectionNotFound = register(0, "Collection does not exist");
	public static final ErrorType ReportNotFound = register(1, "Report does not exist or not available for this collection");
	public static final ErrorType MissingRequeriedParams = register(2, "Missing required parameters to run a report");

	private static ErrorType register(int code, String message) {
		return ErrorType.register(COMPONENT, code, message);
	}

}
