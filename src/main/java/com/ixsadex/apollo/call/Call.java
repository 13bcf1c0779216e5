/*
 * Contract for one outbound call: execute returns the response as a map, and close releases the
 * call.
 */
package com.ixsadex.apollo.call;

import java.util.Map;

public interface Call {
  public Map<String,Object> execute() throws Exception;
  public void close();
}
