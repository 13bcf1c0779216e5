package com.ixsadex.apollo.security;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
    Subject objects include:
    A userId identifying the user.
    A map of userData with additional information about the user.
    A list of permission objects used to authorize access to RESTful resources.
 */
public class Subject {

    public static final List<GlobPermission> ALLOW_ALL = Collections.singletonList(new GlobPermission(Sets.newHashSet(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH), "/**"));
    // a default subject object that can be used by any service and allows access to everything.
    public static final Subject DEFAULT = new Subject("default-subject", Collections.<String, String>emptyMap(), ALLOW_ALL);
    private final String userId;
    private final Map<String, String> userData;
    private final List<GlobPermission> permissions;

    public Subject(final String userId, final Map<String, String> userData, final List<GlobPermission> permissions) {
        this.userId = userId;
        // Defensive immutable copies; null maps, lists or null elements are rejected by these
        // copies.
        this.userData = ImmutableMap.copyOf(userData);
        this.permissions = ImmutableList.copyOf(permissions);
    }

    public String getUserId() {
        return userId;
    }

    /*
        Returns user data, a simple map with additional information about the user.
     */
    public Map<String, String> getUserData() {
        return userData;
    }

    /*
        Gets permissions for this subject.
     */
    public List<GlobPermission> getPermissions() {
        // The returned list is immutable, so callers cannot change a subject's permissions.
        return permissions;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Subject{");
        sb.append("userId='").append(userId).append('\'');
        sb.append(", userData=").append(userData);
        sb.append(", permissions=").append(permissions);
        sb.append('}');
        return sb.toString();
    }
}
