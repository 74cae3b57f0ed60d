/*
 * Verifies an RSA signature over SHA-256 with one Signature object. Callers call initVerify with
 * the certificate's public key, then update with the signed bytes, then verify with the signature
 * bytes.
 */
package com.jetbrains.codeWithMe.certificates;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Checks the signature of a licence payload with the public key of its certificate.
 */
public final class Checksum {
  private final Signature signature;

  Checksum() throws NoSuchAlgorithmException {
    signature = Signature.getInstance("SHA256withRSA");
  }

  public void initVerify(PublicKey key) throws InvalidKeyException {
    signature.initVerify(key);
  }

  public void update(byte[] data, int offset, int length) throws SignatureException {
    signature.update(data, offset, length);
  }

  /**
   * Returns true only when the bytes fed since initVerify match expected. The Signature then
   * resets, so the next check needs its bytes fed again.
   */
  public boolean verify(byte[] expected) throws SignatureException {
    return signature.verify(expected);
  }
}
