package com.jetbrains.codeWithMe.certificates;

/**
 * A licence token or its certificate chain was refused.
 */
public class LicenseException extends Exception {
  public LicenseException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure as the cause.
   */
  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
