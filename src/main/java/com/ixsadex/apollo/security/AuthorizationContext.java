package com.ixsadex.apollo.security;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who is calling, and what they may do, for one request. It is built from the request's
 * "fusion-auth*" headers (see {@link AuthorizationConstants}) with {@link #fromHeaders}; a request
 * without a permissions header comes from the anonymous user and is allowed everything.
 *
 * A call is checked by naming the client interface method it stands for:
 * isAuthorized(CollectionClientResource.class, "getCollection", "logs") checks the method's HTTP
 * verb and its path, e.g. "/collections/logs", against the subject's {@link GlobPermission}s.
 */
public class AuthorizationContext {
  private static final Logger LOG = LoggerFactory.getLogger(AuthorizationContext.class);

  /**
   * Header names are lower-cased before they are compared, so this and the other header constants
   * must be lower case to match.
   */
  private static final String USER_HEADER = AuthorizationConstants.FUSION_AUTH_HEADER_PREFIX + "-user";

  /**
   * Matches a path template parameter, "{name}" or "{name: regex}".
   */
  private static final Pattern TEMPLATE_PARAM = Pattern.compile("\\{\\s*([^}:\\s]+)\\s*(?::[^}]*)?\\}");

  /**
   * Allows everything; for internal calls made outside of any request.
   */
  public static final AuthorizationContext DEFAULT = new AuthorizationContext(Subject.DEFAULT);

  private final Subject subject;

  public AuthorizationContext(Subject subject) {
    this.subject = subject;
  }

  /**
   * Builds the context of a request from its headers (e.g. HttpHeaders.getRequestHeaders() or
   * ContainerRequestContext.getHeaders()); header names are compared ignoring case. The permissions
   * come from "fusion-auth-permissions" (none if it cannot be parsed), the user id from
   * "fusion-auth-user", and the other "fusion-auth*" headers, except the version, become user data.
   */
  public static AuthorizationContext fromHeaders(MultivaluedMap<String, String> headers) {
    // Defaults: without a permissions header the subject may do everything, and without a user
    // header the subject is anonymous.
    String permissionsHeader = null;
    String userId = AuthorizationConstants.ANONYMOUS_USER;
    Map<String, String> userData = new HashMap<>();
    if (headers != null) {
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
        // A null header name becomes "", which the prefix check then skips.
        String name = header.getKey() == null ? "" : header.getKey().toLowerCase();
        // Only the first value of a repeated header counts, and a header without values is
        // skipped.
        String value = header.getValue() == null || header.getValue().isEmpty() ? null : header.getValue().get(0);
        if (value == null || !name.startsWith(AuthorizationConstants.FUSION_AUTH_HEADER_PREFIX)) {
          continue;
        }
        if (name.equals(AuthorizationConstants.FUSION_AUTH_PERMISSIONS)) {
          permissionsHeader = value;
        } else if (name.equals(USER_HEADER)) {
          userId = value;
        } else if (!name.equals(AuthorizationConstants.FUSION_AUTH_VERSION)) {
          // User data keys are the full lower-cased header names, prefix included.
          userData.put(name, value);
        }
      }
    }

    // A permissions header that is present but empty is not treated as absent; it goes to the
    // parser.
    if (permissionsHeader == null) {
      return new AuthorizationContext(new Subject(userId, userData, Subject.ALLOW_ALL));
    }
    List<GlobPermission> permissions;
    try {
      permissions = GlobPermissionDeserializer.readFromString(permissionsHeader);
    } catch (IOException | IllegalArgumentException e) {
      LOG.warn("Could not parse header " + AuthorizationConstants.FUSION_AUTH_PERMISSIONS + ", denying all access", e);
      // An unparseable header denies everything rather than falling back to allow-all.
      permissions = Collections.emptyList();
    }
    return new AuthorizationContext(new Subject(userId, userData, permissions));
  }

  public Subject getSubject() {
    return subject;
  }

  /**
   * Whether the subject may call the given method of a JAX-RS client interface (or resource class)
   * with the given path parameter values, in the order they appear in the method's path.
   *
   * @throws IllegalArgumentException if the class has no such JAX-RS method
   */
  public boolean isAuthorized(Class<?> clientIface, String method, Object... args) {
    // Null varargs count as no path parameter values.
    Object[] values = args == null ? new Object[0] : args;
    Method m = findMethod(clientIface, method, values.length);
    String verb = httpMethodOf(m);
    HttpMethod httpMethod;
    try {
      // A verb outside HttpMethod, e.g. OPTIONS, cannot be granted by any permission.
      httpMethod = HttpMethod.valueOf(verb);
    } catch (IllegalArgumentException e) {
      return false; // no permission can grant this verb
    }

    Map<String, String> params = new HashMap<>();
    // params collects each parameter name with its value for the permissions' parameter
    // restrictions.
    String path = expand(pathTemplate(clientIface, m), values, params);
    // The first permission that allows the call grants it; an empty list denies every call.
    for (GlobPermission permission : subject.getPermissions()) {
      if (permission.allows(httpMethod, path, params)) {
        return true;
      }
    }
    LOG.debug("{} may not {} {}", subject.getUserId(), httpMethod, path);
    return false;
  }

  /**
   * The JAX-RS method of that name, preferring the one whose path takes as many parameters as
   * given.
   */
  private static Method findMethod(Class<?> cls, String name, int argCount) {
    Method found = null;
    for (Method m : cls.getMethods()) {
      // Only methods carrying an HTTP verb annotation count. getMethods also returns inherited
      // public methods, in no guaranteed order, which decides the fallback when no method's
      // parameter count fits.
      if (m.getName().equals(name) && httpMethodOf(m) != null) {
        if (countParams(pathTemplate(cls, m)) == argCount) {
          return m;
        }
        if (found == null) {
          found = m;
        }
      }
    }
    if (found == null) {
      throw new IllegalArgumentException("No JAX-RS method '" + name + "' in " + cls.getName());
    }
    return found;
  }

  private static String httpMethodOf(Method m) {
    for (Annotation a : m.getAnnotations()) {
      // Verb annotations such as @GET are themselves annotated with javax.ws.rs.HttpMethod, whose
      // value is the verb, e.g. "GET".
      javax.ws.rs.HttpMethod verb = a.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class);
      if (verb != null) {
        return verb.value();
      }
    }
    return null;
  }

  private static String pathTemplate(Class<?> cls, Method m) {
    Path classPath = cls.getAnnotation(Path.class);
    Path methodPath = m.getAnnotation(Path.class);
    // e.g. class path "/collections/" and method path "/{name}" give "//collections///{name}",
    // which the next steps turn into "/collections/{name}". With no paths the result is "/".
    String path = "/" + (classPath == null ? "" : classPath.value())
        + "/" + (methodPath == null ? "" : methodPath.value());
    path = path.replaceAll("/+", "/");
    if (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  private static int countParams(String template) {
    Matcher matcher = TEMPLATE_PARAM.matcher(template);
    // Distinct names, so "/{id}/x/{id}" counts 1.
    Set<String> names = new HashSet<>();
    while (matcher.find()) {
      names.add(matcher.group(1));
    }
    return names.size();
  }

  /**
   * Fills the template's parameters with the values in order of first appearance, recording each
   * name and value in params.
   */
  private static String expand(String template, Object[] values, Map<String, String> params) {
    Matcher matcher = TEMPLATE_PARAM.matcher(template);
    // StringBuffer because Matcher.appendReplacement takes one before Java 9.
    StringBuffer sb = new StringBuffer();
    int next = 0;
    while (matcher.find()) {
      String name = matcher.group(1);
      String value = params.get(name);
      if (value == null) {
        // Values are used in order and extra values are ignored. A missing value leaves the
        // parameter empty, e.g. "/collections/{name}" without values gives "/collections/". A null
        // value becomes "null".
        value = next < values.length ? String.valueOf(values[next++]) : "";
        params.put(name, value);
      }
      // quoteReplacement keeps "$" and "\" in values literal.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }
}
