package com.jetbrains.codeWithMe.certificates;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * A CertStore around the collection store SPI it is handed, for one validation of the verifier.
 */
final class CollectionCertStoreWrapper extends CertStore {
  /**
   * The verifier argument is not kept. Only the SPI, provider, type and parameters reach the
   * CertStore.
   */
  CollectionCertStoreWrapper(CertificateChainVerifier verifier, CertStoreSpi spi, Provider provider, String type,
                             CertStoreParameters parameters) {
    super(spi, provider, type, parameters);
  }
}
