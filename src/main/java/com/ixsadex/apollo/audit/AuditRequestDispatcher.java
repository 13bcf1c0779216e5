/*
 * Wraps the dispatcher of one resource method so that each call can be audited. It decides whether
 * to audit from three things: the audit component, the request's origin header and the method's
 * Audit annotation. When needed, it buffers the request body so that both the audit log and the
 * resource can read it. It then runs the wrapped dispatcher and passes the context, the buffered
 * body and the start time to the audit component.
 */
package com.ixsadex.apollo.audit;

import com.ixsadex.apollo.component.AuditComponent;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Annotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditRequestDispatcher implements RequestDispatcher {

  private static final Logger LOG = LoggerFactory.getLogger(AuditRequestDispatcher.class);

  private final RequestDispatcher dispatcher;
  private final AbstractResourceMethod method;
  private final AuditComponent auditComponent;

  /**
   * Used when the method has no Audit annotation, so unannotated methods are audited with both
   * entities captured.
   */
  private static final Audit defaultAnnotation = new Audit() {
    @Override
    public Class<? extends Annotation> annotationType() {
      return Audit.class;
    }

    @Override
    public boolean outputEntity() {
      return true;
    }

    @Override
    public boolean inputEntity() {
      return true;
    }

    @Override
    public boolean enabled() {
      return true;
    }
  };

  public AuditRequestDispatcher(RequestDispatcher dispatcher, AbstractResourceMethod abstractResourceMethod, AuditComponent auditComponent) {
    this.dispatcher = dispatcher;
    this.method = abstractResourceMethod;
    this.auditComponent = auditComponent;
  }

  @Override
  public void dispatch(Object resource, HttpContext context) {

    Audit annotation = method.getAnnotation(Audit.class);
    if (annotation == null) {
      annotation = defaultAnnotation;
    }

    boolean enabled = auditComponent.enabled();
    if (enabled) {
      // Calls marked internal by the origin header, which ServiceCall adds to its outgoing
      // requests, are skipped unless the component also audits internal calls.
      if (!auditComponent.internalEnabled() && ("internal".equals(context.getRequest().getHeaderValue("fusion-audit-origin")))) {
        LOG.debug("Skip logging API call to "+method.toString()+" cause it's called internally");
        enabled = false;
      }
      if (!annotation.enabled()) {
        LOG.debug("Skip logging API call to "+method.toString()+" cause it's disabled by annotation");
        enabled = false;
      }
    }

    byte[] requestEntity = null;
    long reqTimestamp = System.currentTimeMillis();
    if (enabled) {
      LOG.debug("Logging API call to "+method.toString());

      LOG.debug("annotation.inputEntity() = "+annotation.inputEntity());
      LOG.debug("method.hasEntity() = "+method.hasEntity());
      if (annotation.inputEntity() && method.hasEntity()) {
        // Reading the body consumes the request stream, so the stream is replaced below with one
        // over the same bytes; without that, the resource method would see an empty body.
        requestEntity = context.getRequest().getEntity(byte[].class);
        LOG.debug("request entity size = "+requestEntity.length);
        ((ContainerRequest) context.getRequest()).setEntityInputStream(new ByteArrayInputStream(requestEntity));
      }
    }

    dispatcher.dispatch(resource, context);

    if (enabled) {
      auditComponent.log(context, requestEntity, reqTimestamp, method, annotation);
    }
  }
}
