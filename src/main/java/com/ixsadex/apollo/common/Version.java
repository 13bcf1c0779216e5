package com.ixsadex.apollo.common;

/**
 * The naming rule for versioned service names in service discovery: a service named "collections"
 * is registered as "collections-v1", and a lookup of ("collections", "v1") asks for that same name.
 */
public class Version {

  /**
   * The API version services are registered with; lookups ask for it too.
   */
  private static final String CURRENT = "v1";

  private Version() {
  }

  /**
   * The registering side always uses CURRENT, so a lookup matches only if it asks for "v1".
   */
  public static String getServiceNameWithVersion(String serviceName) {
    return getServiceNameWithVersion(serviceName, CURRENT);
  }

  /**
   * The lookup side (a name and a version, e.g. ("collections", "v1")) uses this form.
   */
  public static String getServiceNameWithVersion(String serviceName, String version) {
    // Neither part is checked: a name that already ends in "-v1" gets a second suffix.
    return serviceName + "-" + version;
  }
}
