package com.ixsadex.apollo.security;

/**
 * The HTTP methods a {@link GlobPermission} can grant.
 */
public enum HttpMethod {
  /**
   * Verbs not listed, such as OPTIONS, cannot be granted, and AuthorizationContext.isAuthorized
   * denies them.
   */
  GET, POST, PUT, DELETE, HEAD, PATCH
}
