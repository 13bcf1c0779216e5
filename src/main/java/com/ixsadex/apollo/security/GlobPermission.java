package com.ixsadex.apollo.security;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Grants the given HTTP methods on the resource paths matching a glob, where "*" matches within one
 * path segment and "**" across segments (so "/**" matches every path). Optional params restrict
 * named path parameters to values matching one of their globs; "GET:/collections/**" or
 * "GET,PUT:/collections/*:collection=logs,sig*" in the string form of {@link GlobPermissionSerializer}.
 */
public class GlobPermission {
  private final Set<HttpMethod> methods;
  private final String path;
  private final Multimap<String, String> params;
  private final Pattern pathPattern;

  public GlobPermission(Set<HttpMethod> methods, String path) {
    this(methods, path, ImmutableListMultimap.<String, String>of());
  }

  public GlobPermission(Set<HttpMethod> methods, String path, Multimap<String, String> params) {
    this.methods = ImmutableSet.copyOf(methods);
    this.path = path;
    this.params = ImmutableListMultimap.copyOf(params);
    // The path glob is compiled once per permission.
    this.pathPattern = globToPattern(path);
  }

  public Set<HttpMethod> getMethods() {
    return methods;
  }

  public String getPath() {
    return path;
  }

  public Multimap<String, String> getParams() {
    return params;
  }

  /**
   * Whether this permission grants the method on the path. Every restricted parameter must be
   * among the request's parameters with a value matching one of its globs.
   */
  public boolean allows(HttpMethod method, String requestPath, Map<String, String> requestParams) {
    // The whole request path must match the glob, not just part of it.
    if (!methods.contains(method) || !pathPattern.matcher(requestPath).matches()) {
      return false;
    }
    // Every restricted name must be present with a value matching any of its globs. Request
    // parameters this permission does not restrict are ignored.
    for (Map.Entry<String, Collection<String>> param : params.asMap().entrySet()) {
      String value = requestParams.get(param.getKey());
      if (value == null || !matchesAny(param.getValue(), value)) {
        return false;
      }
    }
    return true;
  }

  private static boolean matchesAny(Collection<String> globs, String value) {
    for (String glob : globs) {
      // Parameter globs are compiled on each call, and "*" in them also stops at "/".
      if (globToPattern(glob).matcher(value).matches()) {
        return true;
      }
    }
    return false;
  }

  private static Pattern globToPattern(String glob) {
    StringBuilder regex = new StringBuilder();
    int i = 0;
    while (i < glob.length()) {
      char c = glob.charAt(i);
      if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
        regex.append(".*");
        i += 2;
      } else if (c == '*') {
        regex.append("[^/]*");
        i++;
      } else if (c == '?') {
        regex.append("[^/]");
        i++;
      } else {
        // Every other character is literal, including regex characters such as ".".
        regex.append(Pattern.quote(String.valueOf(c)));
        i++;
      }
    }
    return Pattern.compile(regex.toString());
  }

  @Override
  public String toString() {
    return "GlobPermission{methods=" + methods + ", path='" + path + "', params=" + params + "}";
  }
}
