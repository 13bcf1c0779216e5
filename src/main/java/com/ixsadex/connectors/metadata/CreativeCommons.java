/*
 * Metadata key names for Creative Commons license URL, license location and work type.
 */
package com.ixsadex.connectors.metadata;

/** Creative Commons CC-REL metadata.
 */
public interface CreativeCommons {
  public static final String LICENSE_URL = "License-Url";
  public static final String LICENSE_LOCATION = "License-Location";
  public static final String WORK_TYPE = "Work-Type";
}
