/*
 * Trust strategy whose isTrusted returns false for every chain, so HttpClient still runs its
 * normal trust-manager checks.
 */
package com.ixsadex.connectors.http.protocol;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class TrustAnyStrategy implements TrustStrategy {

  @Override
  public boolean isTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    return false;
  }  

}
