/*
 * Contract for robots.txt parsers: build rules from fetched content, or from an HTTP status when
 * the fetch failed.
 */
package com.ixsadex.connectors.http.robots;

import java.io.Serializable;

public abstract class BaseRobotsParser implements Serializable {

	public abstract BaseRobotRules parseContent(String url, byte[] content, String contentType, String robotName);
	
	public abstract BaseRobotRules failedFetch(int httpStatusCode);
	
}
