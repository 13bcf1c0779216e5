/*
 * Decorates the container's dispatch provider so that every dispatcher it creates is wrapped in an
 * AuditRequestDispatcher, all sharing one audit component.
 */
package com.ixsadex.apollo.audit;

import com.ixsadex.apollo.component.AuditComponent;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

public class AuditResourceMethodDispatchProvider implements ResourceMethodDispatchProvider {

  private final ResourceMethodDispatchProvider provider;
  private final AuditComponent auditComponent;

  public AuditResourceMethodDispatchProvider(ResourceMethodDispatchProvider provider, AuditComponent auditComponent) {
    this.provider = provider;
    this.auditComponent = auditComponent;
  }

  @Override
  public RequestDispatcher create(AbstractResourceMethod abstractResourceMethod) {
    // The wrapped provider still builds the real dispatcher; the audit wrapper only adds work
    // before and after it.
    RequestDispatcher defaultDispatcher = provider.create(abstractResourceMethod);
    return new AuditRequestDispatcher(defaultDispatcher, abstractResourceMethod, auditComponent);
  }
}
