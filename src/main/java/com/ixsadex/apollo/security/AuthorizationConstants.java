/*
 * String constants for the security code: the "fusion-auth" prefix, two names built on it, and the
 * anonymous user id.
 */
package com.ixsadex.apollo.security;

public class AuthorizationConstants {
    public static final String FUSION_AUTH_HEADER_PREFIX = "fusion-auth";
    public static final String FUSION_AUTH_PERMISSIONS = "fusion-auth-permissions";
    public static final String FUSION_AUTH_VERSION = "fusion-auth-version";
    public static final String ANONYMOUS_USER = "anonymous";
}
