package com.jetbrains.codeWithMe.certificates;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

/**
 * A CertPathValidator around the path validator SPI it is handed, for one validation of the verifier.
 */
final class PathValidatorWrapper extends CertPathValidator {
  /**
   * The verifier argument is not kept; the validator works from the given SPI alone.
   */
  PathValidatorWrapper(CertificateChainVerifier verifier, CertPathValidatorSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
