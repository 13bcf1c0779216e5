/*
 * Registers one filter pair per resource method: the request filter decides whether the call is
 * audited, stamps its start time and, if the annotation asks for it, keeps a copy of the request
 * body; the response filter then hands method, URI, origin header, status, request bytes, response
 * entity, start time and annotation to AuditComponent.log. The timestamp request property is the
 * only signal between the two filters, so a call is logged only when its request filter set it.
 */
package com.ixsadex.apollo.audit;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.AuditComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * The audit log of the Jersey 2 server: what AuditRequestDispatcher does for the Jersey 1 one. Every
 * resource method is audited through AuditComponent, as its @Audit annotation (or, without one, the
 * defaults) says; internal calls only when AuditComponent.internalEnabled().
 */
@Provider
public class AuditFeature implements DynamicFeature {

  private static final String TIMESTAMP = "audit.timestamp";
  private static final String ENTITY = "audit.entity";
  private static final Audit DEFAULT;

  static {
    try {
      // The annotation on the private defaults method is used for resource methods that carry
      // none; if that method cannot be found, class initialization fails with an
      // IllegalStateException.
      DEFAULT = AuditFeature.class.getDeclaredMethod("defaults").getAnnotation(Audit.class);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Exists only to carry this annotation: enabled is true and every other element keeps its
   * declared default.
   */
  @Audit(enabled = true)
  private static void defaults() {
  }

  private final AuditComponent auditComponent;

  @Inject
  public AuditFeature(AuditComponent auditComponent) {
    this.auditComponent = auditComponent;
  }

  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext context) {
    final Method method = resourceInfo.getResourceMethod();
    final Audit annotation = method.getAnnotation(Audit.class) != null ? method.getAnnotation(Audit.class) : DEFAULT;
    // Each filter holds its own method and annotation, so both phases of a call use the same
    // settings.
    context.register(new Filter(method, annotation));
  }

  private class Filter implements ContainerRequestFilter, ContainerResponseFilter {
    private final Method method;
    private final Audit annotation;

    Filter(Method method, Audit annotation) {
      this.method = method;
      this.annotation = annotation;
    }

    @Override
    public void filter(ContainerRequestContext request) throws IOException {
      boolean internal = "internal".equals(request.getHeaderString("fusion-audit-origin"));
      // An internal call is one whose origin header is exactly "internal"; returning here leaves
      // no timestamp, so the response filter logs nothing.
      if (!auditComponent.enabled() || !annotation.enabled() || (internal && !auditComponent.internalEnabled())) {
        return;
      }
      request.setProperty(TIMESTAMP, System.currentTimeMillis());
      if (annotation.inputEntity() && request.hasEntity()) {
        // The entity stream can be read only once, so it is read fully and replaced by a stream
        // over the same bytes for the resource method.
        byte[] entity = IOUtils.toByteArray(request.getEntityStream());
        request.setEntityStream(new ByteArrayInputStream(entity));
        request.setProperty(ENTITY, entity);
      }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
      // Null means the request filter returned early and the call is not audited.
      Long timestamp = (Long) request.getProperty(TIMESTAMP);
      if (timestamp != null) {
        auditComponent.log(request.getMethod(), String.valueOf(request.getUriInfo().getRequestUri()), method,
            request.getHeaderString("fusion-audit-origin"), response.getStatus(), (byte[]) request.getProperty(ENTITY),
            response.getEntity(), timestamp, annotation);
      }
    }
  }
}
