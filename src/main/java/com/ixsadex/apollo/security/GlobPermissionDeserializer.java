package com.ixsadex.apollo.security;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/*
    This class provides static methods to deserialize GlobPermission objects from a string representation of that object.
    This class is the inverse of the GlobPermissionSerializer. Using both deserializer and serializer you can
    serialize a list of GlobPermission objects to a string and deserialize them again.
*/
public final class GlobPermissionDeserializer {

    /*
        Deserialize GlobPermissions from a string into java objects. Permissions are separated by whitespace;
        "[]" yields an empty list.
    */
    public static List<GlobPermission> readFromString(final String string) throws IOException {
        // Matches the serializer's EMPTY_LIST_MARKER; any other input, blank included, goes
        // through the parser below.
        if (string.trim().equals("[]")) {
            return Collections.emptyList();
        }
        // Any whitespace, newlines included, separates permissions, so a path or parameter must
        // never contain whitespace.
        final String[] lines = string.split("\\s+");
        final List<GlobPermission> permissions = Lists.newArrayList();
        for (final String line : lines) {
            final String[] parts = line.split(":");
            final GlobPermission p;
            if (parts.length == 3) {
                p = new GlobPermission(readMethods(parts[0]), parts[1], readParams(parts[2]));
            } else if (parts.length == 2) {
                p = new GlobPermission(readMethods(parts[0]), parts[1]);
            } else {
                throw new IOException("Could not parse permission string: " + line);
            }
            permissions.add(p);
        }
        return permissions;
    }

    /*
        Deserialize a set of HttpMethods from a string into a java object.
     */
    private static Set<HttpMethod> readMethods(final String methodString) throws IOException {
        final Set<HttpMethod> methodSet = Sets.newHashSet();

        for (String method : methodString.split(",")) {
            // valueOf throws IllegalArgumentException, not IOException, for an unknown method
            // name; duplicate names collapse.
            methodSet.add(HttpMethod.valueOf(method));
        }
        return methodSet;
    }

    /*
        Deserializes a multimap representation of parameters from a string into a java object.
     */
    private static Multimap<String, String> readParams(final String paramString) throws IOException {
        final Multimap<String, String> paramMap = ArrayListMultimap.create();
        String[] params = paramString.split(";");
        for (String param : params) {
            // Each param needs exactly one '=', e.g. "k=a=b" or "k=" is rejected.
            final String[] splitParam = param.split("=");
            if (splitParam.length != 2) {
                throw new IOException("Could not parse permission parameter: " + paramString);
            }
            final String[] paramValues = splitParam[1].split(",");
            for (String paramValue : paramValues) {
                // Comma-separated values become repeated entries under the same key.
                paramMap.put(splitParam[0], paramValue);
            }
        }
        return paramMap;
    }
}
