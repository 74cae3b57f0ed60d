package com.jetbrains.codeWithMe.certificates;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * The result of a successful chain validation: the parsed server certificate and the validated path.
 */
public final class Envelope {
  /**
   * The path is kept but has no getter; only the certificate is exposed.
   */
  private final X509Certificate certificate;
  private final CertPath path;

  /**
   * Package-private, so only this package creates Envelopes.
   */
  Envelope(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }
}
