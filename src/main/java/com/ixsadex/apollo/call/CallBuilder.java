/*
 * Builds a Call from its parameters and names the URI schemes it serves.
 */
package com.ixsadex.apollo.call;

import com.ixsadex.apollo.common.models.CallParams;

public interface CallBuilder {
  public Call build(CallParams callParams) throws Exception;
  public String[] getSchemes();
}
