package com.jetbrains.codeWithMe.certificates;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

import com.jetbrains.codeWithMe.model.MethodResolver;

/**
 * Checks a server certificate against trusted certificates held by the instance, builds and
 * validates a PKIX path to them, and applies a CRL check and an optional common-name check. Every
 * failure surfaces as a LicenseException.
 */
public class CertificateChainVerifier {
  private static final String PRIVATE_LABEL;
  private static final String PRIVATE_NAME;
  public static final String PUBLIC_NAME;
  private final Collection<byte[]> certificates;
  private final byte[] encodedData;
  private static final BouncyCastleProvider PROVIDER;
  private static final String[] STRING_TABLE;

  /**
   * Throws LicenseException on any failure, including unchecked errors from parsing or path
   * building. Returns only when every enabled check has passed.
   */
  @NotNull
  public final Envelope validate(byte[] serverCert, Collection<byte[]> extraCertificates, boolean validateNotBeforeAfter) throws LicenseException {
    // The same key is passed to every lookup and string decode in this method, so all of them must
    // change together.
    long key = 29092716065273L;
    try {
      Object[] typeArgs = MethodResolver.args(decodeString(1392356610 + 24255, -1392356610 - 31076, (int) key));
      Method getInstance = MethodResolver.method(-5561626414520032933L, key);
      CertificateFactory certFactory;
      try {
        certFactory = (CertificateFactory) getInstance.invoke(null, typeArgs);
      }
      catch (InvocationTargetException e) {
        // Each reflective call unwraps InvocationTargetException and rethrows the real cause. That
        // cause then reaches the outer handlers, which either pass a LicenseException through
        // unchanged or wrap anything else.
        throw e.getTargetException();
      }

      // The instance's encoded data is parsed into the revocation lists. These are checked by hand
      // near the end, because revocation is disabled in the PKIX parameters.
      Object[] crlDataArgs = MethodResolver.args(new ByteArrayInputStream((byte[]) MethodResolver.field(-5378358258017716274L, key).get(this)));
      Method generateCrls = MethodResolver.method(-5561538160240194916L, key);
      Collection<? extends CRL> revocationLists;
      try {
        revocationLists = (Collection<? extends CRL>) generateCrls.invoke(certFactory, crlDataArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] serverCertArgs = MethodResolver.args(new ByteArrayInputStream(serverCert));
      Method generateServerCert = MethodResolver.method(-5561495714762551299L, key);
      X509Certificate serverCertificate;
      try {
        serverCertificate = (X509Certificate) generateServerCert.invoke(certFactory, serverCertArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Set<X509Certificate> trustedCertificates = new HashSet<>();
      // Each trusted encoding becomes a trust anchor. An entry that cannot be parsed fails the
      // whole validation rather than being skipped.
      for (byte[] trusted : (Collection<byte[]>) MethodResolver.field(-5378288004162668282L, key).get(this)) {
        Object[] trustedArgs = MethodResolver.args(new ByteArrayInputStream(trusted));
        Method generateTrusted = MethodResolver.method(-5561495714762551299L, key);
        try {
          trustedCertificates.add((X509Certificate) generateTrusted.invoke(certFactory, trustedArgs));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }

      // The selector pins the build target to this exact server certificate, so the builder cannot
      // end the path at some other certificate.
      X509CertSelector targetConstraints = new X509CertSelector();
      Object[] selectorArgs = MethodResolver.args(serverCertificate);
      Method setCertificate = MethodResolver.method(-5561434978406447842L, key);
      try {
        setCertificate.invoke(targetConstraints, selectorArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The trust anchors have no name constraints. If the trusted collection is empty, the
      // PKIXBuilderParameters constructor throws, and the outer handler wraps that error.
      PKIXBuilderParameters params = new PKIXBuilderParameters(
        trustedCertificates.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()),
        targetConstraints);

      // Built-in revocation checking is turned off, since no CRLs or OCSP are configured on the
      // parameters. Revocation is handled later from the parsed lists.
      Object[] revocationArgs = MethodResolver.args(false);
      Method setRevocationEnabled = MethodResolver.method(-5561877036536742491L, key);
      try {
        setRevocationEnabled.invoke(params, revocationArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // When the validity window is not enforced, the path is judged as of the server
      // certificate's notBefore. This keeps an expired certificate buildable while the chain is
      // still checked for consistency at that moment.
      if (!validateNotBeforeAfter) {
        // validate the path as of the moment the server certificate became valid
        Object[] notBeforeArgs = MethodResolver.noArgs();
        Method getNotBefore = MethodResolver.method(-5544514935503128417L, key);
        Object notBefore;
        try {
          notBefore = getNotBefore.invoke(serverCertificate, notBeforeArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] dateArgs = MethodResolver.args(notBefore);
        Method setDate = MethodResolver.method(-5561847640709707765L, key);
        try {
          setDate.invoke(params, dateArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      else {
        // When enforced, the window is checked against the current time. It must hold that
        // notBefore <= now < notAfter, so a certificate whose notAfter equals now is rejected.
        Date now = new Date();
        Object[] notBeforeArgs = MethodResolver.noArgs();
        Method getNotBefore = MethodResolver.method(-5544514935503128417L, key);
        Date notBefore;
        try {
          notBefore = (Date) getNotBefore.invoke(serverCertificate, notBeforeArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The null checks let a certificate with no readable date skip that bound instead of
        // failing.
        if (notBefore != null) {
          Object[] validFromArgs = MethodResolver.noArgs();
          Method getValidFrom = MethodResolver.method(-5544514935503128417L, key);
          Date validFrom;
          try {
            validFrom = (Date) getValidFrom.invoke(serverCertificate, validFromArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (now.before(validFrom)) {
            throw handleException(new LicenseException(decodeString(1392356610 + 24254, -1392356610 + -(char) -32672, (int) key)));
          }
        }

        Object[] notAfterArgs = MethodResolver.noArgs();
        Method getNotAfter = MethodResolver.method(-5545027880840563574L, key);
        Date notAfter;
        try {
          notAfter = (Date) getNotAfter.invoke(serverCertificate, notAfterArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (notAfter != null) {
          Object[] validUntilArgs = MethodResolver.noArgs();
          Method getValidUntil = MethodResolver.method(-5545027880840563574L, key);
          Date validUntil;
          try {
            validUntil = (Date) getValidUntil.invoke(serverCertificate, validUntilArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!now.before(validUntil)) {
            throw handleException(new LicenseException(decodeString(1392356610 + 24269, 1392356610 + (char) -14374, (int) key)));
          }
        }
      }

      // The server certificate is always in the store. Extra certificates that equal a trust
      // anchor are left out, so the builder reaches that anchor through the trust set rather than
      // as an intermediate.
      Set<Certificate> completeChainCertificates;
      // With no extras, an immutable singleton is used. The set is only read afterwards.
      if (extraCertificates.isEmpty()) {
        completeChainCertificates = Collections.singleton(serverCertificate);
      }
      else {
        completeChainCertificates = new HashSet<>();
        completeChainCertificates.add(serverCertificate);
        for (byte[] encodedCert : extraCertificates) {
          Object[] certArgs = MethodResolver.args(new ByteArrayInputStream(encodedCert));
          Method generateCert = MethodResolver.method(-5561495714762551299L, key);
          Certificate cert;
          try {
            cert = (Certificate) generateCert.invoke(certFactory, certArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!trustedCertificates.contains(cert)) {
            completeChainCertificates.add(cert);
          }
        }
      }

      // The builder looks up intermediates only in this collection store, so any intermediate
      // missing from extraCertificates makes the build fail.
      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(completeChainCertificates);
      CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);
      Object[] certStoreArgs = MethodResolver.args(new CollectionCertStoreWrapper(this, storeSpi,
        (BouncyCastleProvider) MethodResolver.field(-5378275033584453131L, key).get(null),
        decodeString(1392356610 + 24268, -1392356610 + -(char) -17315, (int) key), storeParameters));
      Method addCertStore = MethodResolver.method(-5561755896115336085L, key);
      try {
        addCertStore.invoke(params, certStoreArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      PathBuilderWrapper pkixCertPathBuilder = new PathBuilderWrapper(this,
        new PKIXCertPathBuilderSpi(),
        (BouncyCastleProvider) MethodResolver.field(-5378275033584453131L, key).get(null),
        decodeString(1392356610 + 24267, 1392356610 + (char) -20275, (int) key));

      PathValidatorWrapper pkixCertPathValidator = new PathValidatorWrapper(this,
        new PKIXCertPathValidatorSpi(),
        (BouncyCastleProvider) MethodResolver.field(-5378275033584453131L, key).get(null),
        decodeString(1392356610 + 24266, -1392356610 + -(char) -28703, (int) key));

      Object[] buildArgs = MethodResolver.args(params);
      Method build = MethodResolver.method(-5561723392402718681L, key);
      Object certPathBuilderResult;
      try {
        certPathBuilderResult = build.invoke(pkixCertPathBuilder, buildArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] certPathArgs = MethodResolver.noArgs();
      Method getCertPath = MethodResolver.method(-5561071375812911206L, key);
      CertPath certPath;
      try {
        certPath = (CertPath) getCertPath.invoke(certPathBuilderResult, certPathArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A missing path or missing validation result is treated as a failure, in addition to any
      // exception the builder or validator throws.
      if (certPath == null) {
        throw handleException(new LicenseException(decodeString(1392356610 + 24265, 1392356610 + 23499, (int) key)));
      }

      // The built path is validated again with the same parameters, so the date and anchor rules
      // apply to both steps.
      Object[] validateArgs = MethodResolver.args(certPath, params);
      Method validatePath = MethodResolver.method(-5561006129578784816L, key);
      CertPathValidatorResult certPathValidatorResult;
      try {
        certPathValidatorResult = (CertPathValidatorResult) validatePath.invoke(pkixCertPathValidator, validateArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (certPathValidatorResult == null) {
        throw handleException(new LicenseException(decodeString(1392356610 + 24265, 1392356610 + 23499, (int) key)));
      }

      // the common name check of the issuing CA is switched by an instance flag
      if (MethodResolver.field(-5378177785807123660L, key).getBoolean(this)) {
        // The check passes if at least one certificate in the path can sign certificates and
        // carries a common name equal to the expected value. The trust anchor itself is not part
        // of the path, so it is never examined here.
        boolean signatureOk = false;
        Object[] certificatesArgs = MethodResolver.noArgs();
        Method getCertificates = MethodResolver.method(-5544912426903016572L, key);
        List<? extends Certificate> pathCertificates;
        try {
          pathCertificates = (List<? extends Certificate>) getCertificates.invoke(certPath, certificatesArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        for (Certificate certificate : pathCertificates) {
          if (certificate instanceof X509Certificate) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            Object[] keyUsageArgs = MethodResolver.noArgs();
            Method getKeyUsage = MethodResolver.method(-5544835653343242257L, key);
            boolean[] keyUsage;
            try {
              keyUsage = (boolean[]) getKeyUsage.invoke(x509Certificate, keyUsageArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // key usage bit 5 allows signing certificates
            boolean canSignCertificates = keyUsage != null && keyUsage[5];
            Object[] pathLenArgs = MethodResolver.noArgs();
            Method getBasicConstraints = MethodResolver.method(-5544181613702973572L, key);
            int pathLen;
            try {
              // A negative value means the certificate is not a CA. Zero or more means it is a CA
              // with that path length limit.
              pathLen = (Integer) getBasicConstraints.invoke(x509Certificate, pathLenArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            if (canSignCertificates && pathLen >= 0) {
              Object[] subjectArgs = MethodResolver.noArgs();
              Method getSubject = MethodResolver.method(-5544107398575361511L, key);
              X500Principal subject;
              try {
                subject = (X500Principal) getSubject.invoke(x509Certificate, subjectArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // The subject is re-parsed from its DER encoding so each common-name attribute can
              // be read one by one. A subject may carry several CN values.
              Object[] encodedSubjectArgs = MethodResolver.args(subject.getEncoded());
              Method parseSubject = MethodResolver.method(-5544062646528333095L, key);
              Object parsedSubject;
              try {
                parsedSubject = parseSubject.invoke(null, encodedSubjectArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              Object[] nameArgs = MethodResolver.args(parsedSubject);
              Method toX500Name = MethodResolver.method(-5543937683022541528L, key);
              X500Name subjectName;
              try {
                subjectName = (X500Name) toX500Name.invoke(null, nameArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              Object[] rdnArgs = MethodResolver.args(BCStyle.CN);
              Method getRdns = MethodResolver.method(-5544432520493362206L, key);
              RDN[] commonNames;
              try {
                commonNames = (RDN[]) getRdns.invoke(subjectName, rdnArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              for (RDN commonName : commonNames) {
                Object[] valuesArgs = MethodResolver.noArgs();
                Method getTypesAndValues = MethodResolver.method(-5544407968883444684L, key);
                AttributeTypeAndValue[] nameValues;
                try {
                  nameValues = (AttributeTypeAndValue[]) getTypesAndValues.invoke(commonName, valuesArgs);
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                for (AttributeTypeAndValue nameValue : nameValues) {
                  Object[] valueArgs = MethodResolver.noArgs();
                  Method getValue = MethodResolver.method(-5544313568259462748L, key);
                  ASN1Encodable encoded;
                  try {
                    encoded = (ASN1Encodable) getValue.invoke(nameValue, valueArgs);
                  }
                  catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // Only string-typed values are compared, and the match is exact and
                  // case-sensitive.
                  if ((Object) encoded instanceof ASN1String) {
                    String expected = decodeString(1392356610 + 24264, 1392356610 + (char) -30132, (int) key);
                    Object[] stringArgs = MethodResolver.noArgs();
                    Method getString = MethodResolver.method(-5544268071292356328L, key);
                    String actual;
                    try {
                      actual = (String) getString.invoke((ASN1String) (Object) encoded, stringArgs);
                    }
                    catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    if (expected.equals(actual)) {
                      signatureOk = true;
                    }
                  }
                }
              }
            }
          }
        }
        if (!signatureOk) {
          throw handleException(new LicenseException(decodeString(1392356610 + 24263, -1392356610 - 25440, (int) key)));
        }
      }

      // Every certificate in the store is checked against every list, including the server
      // certificate. Trust anchors were left out of the store and so are never checked. With no
      // lists, nothing is rejected.
      for (CRL crl : revocationLists) {
        for (Certificate certificate : completeChainCertificates) {
          Object[] revokedArgs = MethodResolver.args(certificate);
          Method isRevoked = MethodResolver.method(-5560955667047353912L, key);
          boolean revoked;
          try {
            revoked = (Boolean) isRevoked.invoke(crl, revokedArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (revoked) {
            throw handleException(new LicenseException(decodeString(1392356610 + 24262, 1392356610 + (char) -14877, (int) key)));
          }
        }
      }

      // The result carries the parsed server certificate and the validated path.
      return new Envelope(serverCertificate, certPath);
    }
    catch (LicenseException e) {
      throw e;
    }
    catch (Throwable throwable) {
      // Any other error is wrapped with its message appended. A null message is appended as the
      // text "null".
      String message = throwable.getMessage();
      throw new LicenseException(decodeString(1392356610 + 24277, 1392356610 + 32262, (int) key) + message, throwable);
    }
  }

}
