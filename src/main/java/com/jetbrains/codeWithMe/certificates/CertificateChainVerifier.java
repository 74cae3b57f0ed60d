/*
 * Checks a server certificate against a fixed set of trusted certificates using the PKIX path
 * builder and validator from BouncyCastle, and returns an Envelope that pairs the certificate with
 * the path that was built. validate parses every input with one CertificateFactory. It builds a
 * path that ends at the server certificate from the caller's extra certificates and validates that
 * path with the same parameters. It can also require a CA in the path with a given common name,
 * and finally tests the non-anchor certificates against CRLs parsed from instance data. Each
 * library call goes through a reflected Method fetched from MethodResolver with one shared key,
 * and every text constant comes from decodeString, which caches its results. Every failure leaves
 * validate as a LicenseException.
 */
package com.jetbrains.codeWithMe.certificates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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

public class CertificateChainVerifier {
  private static final String PRIVATE_LABEL = null;
  private static final String PRIVATE_NAME = null;
  public static final String PUBLIC_NAME = null;
  /**
   * Each element is one encoded certificate; validate reads the Collection<byte[]> held by this
   * instance as its trust anchors, so an empty list leaves the builder with no anchor at all.
   */
  private final Collection<byte[]> certificates = Collections.emptyList();
  /**
   * Encoded CRL data; validate reads the byte[] held by this instance and parses every CRL in it,
   * and each parsed CRL is later tested against the chain certificates.
   */
  private final byte[] encodedData = new byte[0];
  /**
   * When true, validate also scans the built path for a CA certificate with an expected common
   * name; when false, that scan is skipped entirely.
   */
  private final boolean checkIssuerName = false;
  /**
   * Static provider handed to the cert store, path builder and path validator wrappers; validate
   * reads it with get(null) because it is static.
   */
  private static final BouncyCastleProvider PROVIDER = null;
  private static final String[] STRING_TABLE = null;
  private static final String TEXT = null;
  public static final String PREFIX = null;
  /**
   * Source strings for decodeString, looked up by the index that decodeString derives; an index
   * beyond the array's length fails.
   */
  private static final String[] encoded = null;
  /**
   * Cache that runs parallel to encoded: slot i stays null until the string at index i is first
   * decoded, and after that it holds the interned result.
   */
  private static final String[] decoded = null;

  // Neither verifier holds a trusted certificate, so each refuses every chain.
  static CertificateChainVerifier createDefault() {
    return new CertificateChainVerifier();
  }

  static CertificateChainVerifier createForTestData() {
    return new CertificateChainVerifier();
  }

  /**
   * Parses serverCert and extraCertificates, builds and validates a PKIX path from the trust
   * anchors to serverCert, and returns an Envelope that holds the server certificate and that
   * path. validateNotBeforeAfter picks the time check: false validates the whole path as of the
   * server certificate's notBefore instant, and true checks the server certificate against the
   * current time. Any LicenseException thrown inside passes out unchanged, and any other Throwable
   * is wrapped in a new LicenseException.
   */
  @NotNull
  public final Envelope validate(byte[] serverCert, Collection<byte[]> extraCertificates, boolean validateNotBeforeAfter) throws LicenseException {
    // One key value goes to every MethodResolver lookup and, narrowed to int, to every
    // decodeString call in this method; the index decodeString computes depends on it, so changing
    // it changes which constant each call returns.
    long key = 29092716065273L;
    try {
      // The decoded string is the only argument to the resolved static method, whose result is
      // cast to the CertificateFactory that parses every later certificate and CRL.
      Object[] typeArgs = MethodResolver.args(decodeString(1392356610 + 24255, -1392356610 - 31076, (int) key));
      Method getInstance = MethodResolver.method(-5561626414520032933L, key);
      CertificateFactory certFactory;
      try {
        certFactory = (CertificateFactory) getInstance.invoke(null, typeArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The CRL bytes come from this instance, not from the caller, and all CRLs in them are
      // parsed up front so that the revocation loop at the end can test each one.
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

      // A HashSet drops trusted certificates with equal encodings, because X509Certificate
      // equality compares encoded forms.
      Set<X509Certificate> trustedCertificates = new HashSet<>();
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

      // The selector is pinned to the exact server certificate, so the builder only accepts a path
      // whose end entity is that certificate and not some other certificate found in the store.
      X509CertSelector targetConstraints = new X509CertSelector();
      Object[] selectorArgs = MethodResolver.args(serverCertificate);
      Method setCertificate = MethodResolver.method(-5561434978406447842L, key);
      try {
        setCertificate.invoke(targetConstraints, selectorArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each trusted certificate becomes an anchor with no name constraints. An empty anchor set
      // makes this constructor throw InvalidAlgorithmParameterException, which the final catch
      // turns into a LicenseException.
      PKIXBuilderParameters params = new PKIXBuilderParameters(
        trustedCertificates.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()),
        targetConstraints);

      // PKIX revocation checking is turned off with a false argument, so the builder never looks
      // for CRLs in the store; revocation is instead tested by hand against revocationLists after
      // validation.
      Object[] revocationArgs = MethodResolver.args(false);
      Method setRevocationEnabled = MethodResolver.method(-5561877036536742491L, key);
      try {
        setRevocationEnabled.invoke(params, revocationArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // With validation of the dates disabled, the reference date becomes the server certificate's
      // notBefore. For example, a server certificate valid from 2010 to 2012 still passes today,
      // provided every certificate in the path was valid at its first instant.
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
        // In this branch the PKIX date is left unset, so the library checks the path at the
        // current time, while the explicit checks below give distinct LicenseException messages
        // for the server certificate itself.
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
        // Rejects a server certificate that is not yet valid: if now is one second before
        // notBefore, now.before(validFrom) is true and validation stops.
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
          // The bound is exclusive, so a certificate is rejected when now equals notAfter exactly,
          // as well as after it, because now.before(validUntil) is false in both cases.
          if (!now.before(validUntil)) {
            throw handleException(new LicenseException(decodeString(1392356610 + 24269, 1392356610 + (char) -14374, (int) key)));
          }
        }
      }

      Set<Certificate> completeChainCertificates;
      // With no extra certificates, an immutable singleton is enough, since nothing else is added
      // to the set.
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
          // Certificates that equal a trust anchor stay out of the store, which means they are
          // also never tested against the CRLs in the revocation loop, since that loop walks this
          // set.
          if (!trustedCertificates.contains(cert)) {
            completeChainCertificates.add(cert);
          }
        }
      }

      // The store holds only the server certificate and the untrusted extras, and the builder
      // searches it for intermediates that link the target to an anchor.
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

      // The builder and validator are BouncyCastle SPIs wrapped directly, each given the static
      // provider and a decoded type name, rather than obtained through the JCA factory lookup.
      PathBuilderWrapper pkixCertPathBuilder = new PathBuilderWrapper(this,
        new PKIXCertPathBuilderSpi(),
        (BouncyCastleProvider) MethodResolver.field(-5378275033584453131L, key).get(null),
        decodeString(1392356610 + 24267, 1392356610 + (char) -20275, (int) key));

      PathValidatorWrapper pkixCertPathValidator = new PathValidatorWrapper(this,
        new PKIXCertPathValidatorSpi(),
        (BouncyCastleProvider) MethodResolver.field(-5378275033584453131L, key).get(null),
        decodeString(1392356610 + 24266, -1392356610 + -(char) -28703, (int) key));

      // When no path can be built, the builder throws instead of returning, and the final catch
      // reports that failure together with its message.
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
      // A null path from the builder result is treated as a failure to build.
      if (certPath == null) {
        throw handleException(new LicenseException(decodeString(1392356610 + 24265, 1392356610 + 23499, (int) key)));
      }

      // Validation reuses params, so the anchors, the reference date and the disabled revocation
      // check are the same ones used for building.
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
        // signatureOk starts false and becomes true only if at least one CA certificate in the
        // path has a matching common name; as PKIX paths leave out the trust anchor, only the
        // target and the intermediates are examined.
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
              // getBasicConstraints returns -1 for a certificate that is not a CA and the path
              // length limit otherwise (Integer.MAX_VALUE if there is none), so pathLen >= 0
              // together with the key usage bit selects CA certificates only.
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
              // The subject's DER encoding is parsed by one static call and then converted to a
              // BouncyCastle X500Name, so that the name can be searched by attribute type.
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
              // Only the RDNs that contain a CN attribute are returned; a subject with no CN gives
              // an empty array, and the loops below then do nothing.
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
                // A single RDN may carry several type-value pairs, so every pair in it is
                // examined.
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
                  // Only values that carry a string type are compared; any other ASN.1 value is
                  // skipped and cannot set signatureOk.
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
                    // The comparison is exact and case-sensitive. The loops keep going after a
                    // match, but a later mismatch cannot reset the flag.
                    if (expected.equals(actual)) {
                      signatureOk = true;
                    }
                  }
                }
              }
            }
          }
        }
        // With the flag enabled and no matching CA common name anywhere in the path, validation
        // fails even though PKIX accepted the path.
        if (!signatureOk) {
          throw handleException(new LicenseException(decodeString(1392356610 + 24263, -1392356610 - 25440, (int) key)));
        }
      }

      // Every CRL is tested against every certificate in the store set (the server certificate
      // plus the untrusted extras, including extras that did not end up in the path), and the
      // first revoked certificate fails the check. An empty CRL collection skips the loop.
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

      // The returned Envelope carries the parsed server certificate and the path that the
      // validator accepted.
      return new Envelope(serverCertificate, certPath);
    }
    catch (LicenseException e) {
      throw e;
    }
    catch (Throwable throwable) {
      // Any other failure, such as a parse error, a builder or validator exception, or an
      // exception unwrapped from a reflective target, is wrapped with its message appended to a
      // decoded prefix; a null message is appended as the text "null".
      String message = throwable.getMessage();
      throw new LicenseException(decodeString(1392356610 + 24277, 1392356610 + 32262, (int) key) + message, throwable);
    }
  }

    /**
     * Concatenates the arrays in the collection's iteration order and then appends the UTF-8 bytes
     * of one decoded constant. For example, arrays of 3 and 2 bytes followed by a 4-byte constant
     * give 9 bytes.
     */
    private static byte[] joinBytes(Collection<byte[]> items) {
        try {
            long n = 43130002060147L;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for(byte[] item : items) {
                bos.write(item);
            }
            bos.write(decodeString(59505780 + 3304, -59505780 - 23223, (int)n).getBytes(StandardCharsets.UTF_8));
            return bos.toByteArray();
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so it must be caught here even
            // though the target is an in-memory stream; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged, so throw handleException(x) throws x itself; the declared
     * type is Exception, but the runtime type still decides which catch in validate handles it.
     */
    private static Exception handleException(Exception e) {
        return e;
    }

    /**
     * The cast to T is unchecked and erased, so x is thrown exactly as it is, whether checked or
     * not, and no return value is ever produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    // Decodes an encoded string constant and caches the result by index.
    private static String decodeString(int encodedIndex, int key, int table) {
        // Only the low 16 bits of encodedIndex XOR table XOR the mask are kept, so any
        // encodedIndex and table pair maps to an index between 0 and 65535.
        int index = (encodedIndex ^ table ^ 0xFFFFBA3E) & 0xFFFF;
        if (decoded[index] == null) {
            final char[] chars = encoded[index].toCharArray();
            final int basePad;
            // The low 8 bits of the first source character select a pad value from a fixed
            // 256-entry mapping, where explicit cases cover 0 to 254 and the default covers 255.
            switch (chars[0] & 0xFF) {
                case 0: basePad = 253; break;
                case 1: basePad = 197; break;
                case 2: basePad = 145; break;
                case 3: basePad = 96; break;
                case 4: basePad = 14; break;
                case 5: basePad = 111; break;
                case 6: basePad = 119; break;
                case 7: basePad = 239; break;
                case 8: basePad = 128; break;
                case 9: basePad = 101; break;
                case 10: basePad = 244; break;
                case 11: basePad = 75; break;
                case 12: basePad = 161; break;
                case 13: basePad = 59; break;
                case 14: basePad = 125; break;
                case 15: basePad = 144; break;
                case 16: basePad = 166; break;
                case 17: basePad = 25; break;
                case 18: basePad = 22; break;
                case 19: basePad = 121; break;
                case 20: basePad = 182; break;
                case 21: basePad = 33; break;
                case 22: basePad = 223; break;
                case 23: basePad = 34; break;
                case 24: basePad = 70; break;
                case 25: basePad = 86; break;
                case 26: basePad = 133; break;
                case 27: basePad = 194; break;
                case 28: basePad = 235; break;
                case 29: basePad = 157; break;
                case 30: basePad = 214; break;
                case 31: basePad = 0; break;
                case 32: basePad = 192; break;
                case 33: basePad = 229; break;
                case 34: basePad = 57; break;
                case 35: basePad = 155; break;
                case 36: basePad = 237; break;
                case 37: basePad = 218; break;
                case 38: basePad = 231; break;
                case 39: basePad = 193; break;
                case 40: basePad = 87; break;
                case 41: basePad = 177; break;
                case 42: basePad = 251; break;
                case 43: basePad = 143; break;
                case 44: basePad = 112; break;
                case 45: basePad = 61; break;
                case 46: basePad = 116; break;
                case 47: basePad = 47; break;
                case 48: basePad = 179; break;
                case 49: basePad = 142; break;
                case 50: basePad = 32; break;
                case 51: basePad = 60; break;
                case 52: basePad = 13; break;
                case 53: basePad = 205; break;
                case 54: basePad = 246; break;
                case 55: basePad = 188; break;
                case 56: basePad = 135; break;
                case 57: basePad = 167; break;
                case 58: basePad = 43; break;
                case 59: basePad = 222; break;
                case 60: basePad = 245; break;
                case 61: basePad = 76; break;
                case 62: basePad = 159; break;
                case 63: basePad = 8; break;
                case 64: basePad = 103; break;
                case 65: basePad = 140; break;
                case 66: basePad = 148; break;
                case 67: basePad = 102; break;
                case 68: basePad = 10; break;
                case 69: basePad = 115; break;
                case 70: basePad = 37; break;
                case 71: basePad = 94; break;
                case 72: basePad = 186; break;
                case 73: basePad = 221; break;
                case 74: basePad = 181; break;
                case 75: basePad = 42; break;
                case 76: basePad = 242; break;
                case 77: basePad = 170; break;
                case 78: basePad = 84; break;
                case 79: basePad = 95; break;
                case 80: basePad = 233; break;
                case 81: basePad = 23; break;
                case 82: basePad = 224; break;
                case 83: basePad = 15; break;
                case 84: basePad = 114; break;
                case 85: basePad = 137; break;
                case 86: basePad = 81; break;
                case 87: basePad = 44; break;
                case 88: basePad = 27; break;
                case 89: basePad = 6; break;
                case 90: basePad = 126; break;
                case 91: basePad = 236; break;
                case 92: basePad = 85; break;
                case 93: basePad = 68; break;
                case 94: basePad = 174; break;
                case 95: basePad = 82; break;
                case 96: basePad = 2; break;
                case 97: basePad = 118; break;
                case 98: basePad = 134; break;
                case 99: basePad = 20; break;
                case 100: basePad = 147; break;
                case 101: basePad = 180; break;
                case 102: basePad = 247; break;
                case 103: basePad = 18; break;
                case 104: basePad = 100; break;
                case 105: basePad = 250; break;
                case 106: basePad = 252; break;
                case 107: basePad = 138; break;
                case 108: basePad = 41; break;
                case 109: basePad = 153; break;
                case 110: basePad = 162; break;
                case 111: basePad = 62; break;
                case 112: basePad = 131; break;
                case 113: basePad = 69; break;
                case 114: basePad = 207; break;
                case 115: basePad = 227; break;
                case 116: basePad = 176; break;
                case 117: basePad = 129; break;
                case 118: basePad = 132; break;
                case 119: basePad = 98; break;
                case 120: basePad = 185; break;
                case 121: basePad = 4; break;
                case 122: basePad = 139; break;
                case 123: basePad = 63; break;
                case 124: basePad = 28; break;
                case 125: basePad = 58; break;
                case 126: basePad = 215; break;
                case 127: basePad = 56; break;
                case 128: basePad = 191; break;
                case 129: basePad = 196; break;
                case 130: basePad = 91; break;
                case 131: basePad = 40; break;
                case 132: basePad = 168; break;
                case 133: basePad = 71; break;
                case 134: basePad = 46; break;
                case 135: basePad = 50; break;
                case 136: basePad = 165; break;
                case 137: basePad = 226; break;
                case 138: basePad = 89; break;
                case 139: basePad = 12; break;
                case 140: basePad = 151; break;
                case 141: basePad = 127; break;
                case 142: basePad = 9; break;
                case 143: basePad = 7; break;
                case 144: basePad = 154; break;
                case 145: basePad = 30; break;
                case 146: basePad = 187; break;
                case 147: basePad = 97; break;
                case 148: basePad = 255; break;
                case 149: basePad = 150; break;
                case 150: basePad = 77; break;
                case 151: basePad = 211; break;
                case 152: basePad = 123; break;
                case 153: basePad = 220; break;
                case 154: basePad = 183; break;
                case 155: basePad = 24; break;
                case 156: basePad = 74; break;
                case 157: basePad = 195; break;
                case 158: basePad = 156; break;
                case 159: basePad = 232; break;
                case 160: basePad = 212; break;
                case 161: basePad = 45; break;
                case 162: basePad = 225; break;
                case 163: basePad = 172; break;
                case 164: basePad = 248; break;
                case 165: basePad = 80; break;
                case 166: basePad = 238; break;
                case 167: basePad = 136; break;
                case 168: basePad = 124; break;
                case 169: basePad = 199; break;
                case 170: basePad = 93; break;
                case 171: basePad = 78; break;
                case 172: basePad = 73; break;
                case 173: basePad = 249; break;
                case 174: basePad = 120; break;
                case 175: basePad = 146; break;
                case 176: basePad = 52; break;
                case 177: basePad = 117; break;
                case 178: basePad = 175; break;
                case 179: basePad = 189; break;
                case 180: basePad = 39; break;
                case 181: basePad = 254; break;
                case 182: basePad = 53; break;
                case 183: basePad = 1; break;
                case 184: basePad = 169; break;
                case 185: basePad = 230; break;
                case 186: basePad = 83; break;
                case 187: basePad = 108; break;
                case 188: basePad = 122; break;
                case 189: basePad = 198; break;
                case 190: basePad = 243; break;
                case 191: basePad = 99; break;
                case 192: basePad = 72; break;
                case 193: basePad = 5; break;
                case 194: basePad = 110; break;
                case 195: basePad = 130; break;
                case 196: basePad = 163; break;
                case 197: basePad = 206; break;
                case 198: basePad = 234; break;
                case 199: basePad = 201; break;
                case 200: basePad = 149; break;
                case 201: basePad = 16; break;
                case 202: basePad = 152; break;
                case 203: basePad = 105; break;
                case 204: basePad = 35; break;
                case 205: basePad = 3; break;
                case 206: basePad = 158; break;
                case 207: basePad = 106; break;
                case 208: basePad = 21; break;
                case 209: basePad = 90; break;
                case 210: basePad = 49; break;
                case 211: basePad = 55; break;
                case 212: basePad = 36; break;
                case 213: basePad = 11; break;
                case 214: basePad = 67; break;
                case 215: basePad = 19; break;
                case 216: basePad = 51; break;
                case 217: basePad = 178; break;
                case 218: basePad = 200; break;
                case 219: basePad = 213; break;
                case 220: basePad = 209; break;
                case 221: basePad = 204; break;
                case 222: basePad = 113; break;
                case 223: basePad = 171; break;
                case 224: basePad = 26; break;
                case 225: basePad = 48; break;
                case 226: basePad = 65; break;
                case 227: basePad = 92; break;
                case 228: basePad = 190; break;
                case 229: basePad = 216; break;
                case 230: basePad = 160; break;
                case 231: basePad = 184; break;
                case 232: basePad = 79; break;
                case 233: basePad = 109; break;
                case 234: basePad = 141; break;
                case 235: basePad = 107; break;
                case 236: basePad = 88; break;
                case 237: basePad = 29; break;
                case 238: basePad = 38; break;
                case 239: basePad = 219; break;
                case 240: basePad = 240; break;
                case 241: basePad = 208; break;
                case 242: basePad = 54; break;
                case 243: basePad = 104; break;
                case 244: basePad = 164; break;
                case 245: basePad = 228; break;
                case 246: basePad = 202; break;
                case 247: basePad = 66; break;
                case 248: basePad = 17; break;
                case 249: basePad = 64; break;
                case 250: basePad = 241; break;
                case 251: basePad = 31; break;
                case 252: basePad = 210; break;
                case 253: basePad = 173; break;
                case 254: basePad = 217; break;
                default: basePad = 203;
            }
            
            // key XOR table seeds two byte-wide keys: the low byte drives the even positions and
            // the second byte drives the odd ones, each reduced by the pad and wrapped back into 0
            // to 255. For example, a low byte of 10 with a pad of 14 gives -4, which becomes 252.
            int keyMask = key ^ table;
            int evenKey = (keyMask & 0xFF) - basePad;
            if (evenKey < 0) evenKey += 256; 
            int oddKey = ((keyMask & 0xFFFF) >>> 8) - basePad;
            if (oddKey < 0) oddKey += 256; 
            
            // Each character is XORed with the key for its parity, and that key is then rotated
            // right by 3 within a byte and XORed with the resulting character. For example, a key
            // of 0x01 rotates to 0x20. So each output depends on every earlier output of the same
            // parity, and the strings must be decoded from the start.
            for (int k = 0; k < chars.length; k++) {
                if (k % 2 == 0) {
                    // The compound XOR narrows back to char, and because the keys never exceed 255
                    // only the low byte of each character changes.
                    chars[k] ^= evenKey;
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xFF;
                } else {
                    chars[k] ^= oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xFF;
                }
            }
            
            // The decoded result is interned and cached, so each index is decoded once and every
            // later call returns the same String instance.
            decoded[index] = new String(chars).intern();
            
        }
        return decoded[index];
    }

}
