package com.jetbrains.codeWithMe.certificates;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

/**
 * A CertPathBuilder around the path builder SPI it is handed, for one validation of the verifier.
 */
final class PathBuilderWrapper extends CertPathBuilder {
  /**
   * The verifier argument is not kept; the builder works from the given SPI alone.
   */
  PathBuilderWrapper(CertificateChainVerifier verifier, CertPathBuilderSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
