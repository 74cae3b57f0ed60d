/*
 * Resolves reflective calls by numeric id. The static block fills METHODS and FIELDS with lambdas
 * that each look up one member. method, resolveMethod and field run the lambda for an id each time
 * they are called, so each call repeats the reflective lookup, and the second long a caller passes
 * is not read. args, arguments and packArguments hand back their varargs array for use as the
 * argument array of Method.invoke, while noArgs and noArguments return a new empty array.
 */
package com.jetbrains.codeWithMe.model;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;

import com.jetbrains.codeWithMe.certificates.CertificateChainVerifier;
import com.jetbrains.codeWithMe.certificates.Checksum;
import com.jetbrains.codeWithMe.certificates.Envelope;

import kotlin.collections.CollectionsKt;

/**
 * Maps the method and field ids that call sites pass to the members they call reflectively, and
 * builds the argument arrays for those calls. The key a call site passes along with an id is not
 * needed to find the member.
 */
public final class MethodResolver {
  /**
   * Putting the lookup in a lambda lets the static initializer finish without throwing. A member
   * that cannot be found fails only when its id is requested.
   */
  private interface Lookup<T> {
    T find() throws ReflectiveOperationException;
  }

  /**
   * Written only in the static initializer; the methods below only read these maps.
   */
  private static final Map<Long, Lookup<Method>> METHODS = new HashMap<>();
  private static final Map<Long, Lookup<Field>> FIELDS = new HashMap<>();

  static {
    // CertificateChainVerifier.validate
    METHODS.put(-5561626414520032933L, () -> CertificateFactory.class.getMethod("getInstance", String.class));
    METHODS.put(-5561538160240194916L, () -> CertificateFactory.class.getMethod("generateCRLs", InputStream.class));
    METHODS.put(-5561495714762551299L, () -> CertificateFactory.class.getMethod("generateCertificate", InputStream.class));
    METHODS.put(-5561434978406447842L, () -> X509CertSelector.class.getMethod("setCertificate", X509Certificate.class));
    METHODS.put(-5561877036536742491L, () -> PKIXParameters.class.getMethod("setRevocationEnabled", boolean.class));
    METHODS.put(-5561847640709707765L, () -> PKIXParameters.class.getMethod("setDate", Date.class));
    METHODS.put(-5561755896115336085L, () -> PKIXParameters.class.getMethod("addCertStore", CertStore.class));
    METHODS.put(-5544514935503128417L, () -> X509Certificate.class.getMethod("getNotBefore"));
    METHODS.put(-5545027880840563574L, () -> X509Certificate.class.getMethod("getNotAfter"));
    METHODS.put(-5561723392402718681L, () -> CertPathBuilder.class.getMethod("build", CertPathParameters.class));
    METHODS.put(-5561071375812911206L, () -> CertPathBuilderResult.class.getMethod("getCertPath"));
    METHODS.put(-5561006129578784816L, () -> CertPathValidator.class.getMethod("validate", CertPath.class, CertPathParameters.class));
    METHODS.put(-5544912426903016572L, () -> CertPath.class.getMethod("getCertificates"));
    METHODS.put(-5544835653343242257L, () -> X509Certificate.class.getMethod("getKeyUsage"));
    METHODS.put(-5544181613702973572L, () -> X509Certificate.class.getMethod("getBasicConstraints"));
    METHODS.put(-5544107398575361511L, () -> X509Certificate.class.getMethod("getSubjectX500Principal"));
    METHODS.put(-5544062646528333095L, () -> ASN1Primitive.class.getMethod("fromByteArray", byte[].class));
    METHODS.put(-5543937683022541528L, () -> X500Name.class.getMethod("getInstance", Object.class));
    METHODS.put(-5544432520493362206L, () -> X500Name.class.getMethod("getRDNs", ASN1ObjectIdentifier.class));
    METHODS.put(-5544407968883444684L, () -> RDN.class.getMethod("getTypesAndValues"));
    METHODS.put(-5544313568259462748L, () -> AttributeTypeAndValue.class.getMethod("getValue"));
    METHODS.put(-5544268071292356328L, () -> ASN1String.class.getMethod("getString"));
    METHODS.put(-5560955667047353912L, () -> CRL.class.getMethod("isRevoked", Certificate.class));
    // getDeclaredField also finds private fields, but reading one that is not accessible needs
    // setAccessible(true) first.
    FIELDS.put(-5378358258017716274L, () -> CertificateChainVerifier.class.getDeclaredField("encodedData"));
    FIELDS.put(-5378288004162668282L, () -> CertificateChainVerifier.class.getDeclaredField("certificates"));
    FIELDS.put(-5378275033584453131L, () -> CertificateChainVerifier.class.getDeclaredField("PROVIDER"));
    FIELDS.put(-5378177785807123660L, () -> CertificateChainVerifier.class.getDeclaredField("checkIssuerName"));

    // LicenseToken
    METHODS.put(-630107806949490376L, () -> CertificateChainVerifier.class.getDeclaredMethod("createDefault"));
    METHODS.put(-630029055649238071L, () -> CertificateChainVerifier.class.getDeclaredMethod("createForTestData"));
    // This id and the one on the next line both resolve to map, as the pair below both resolve to
    // filter. Each id runs its own lookup and yields an equal Method.
    METHODS.put(3682775364014855485L, () -> MethodResolver.class.getMethod("map", Iterable.class, Function.class));
    METHODS.put(3682843980152709026L, () -> MethodResolver.class.getMethod("filter", Iterable.class, Predicate.class));
    METHODS.put(1521551996218209083L, () -> MethodResolver.class.getMethod("map", Iterable.class, Function.class));
    METHODS.put(1520647407594191268L, () -> MethodResolver.class.getMethod("filter", Iterable.class, Predicate.class));
    METHODS.put(-580330085219924545L, () -> Base64.class.getMethod("decode", String.class));
    METHODS.put(-712430630513149205L, () -> CertificateChainVerifier.class.getMethod("validate", byte[].class, Collection.class, boolean.class));
    METHODS.put(-712353938277289009L, () -> Envelope.class.getMethod("getCertificate"));
    METHODS.put(-593822706971616399L, () -> Certificate.class.getMethod("getPublicKey"));
    METHODS.put(-580227618588421078L, () -> Checksum.class.getMethod("initVerify", PublicKey.class));
    METHODS.put(-580141711759021110L, () -> Checksum.class.getMethod("update", byte[].class, int.class, int.class));
    METHODS.put(-580103010868000743L, () -> Checksum.class.getMethod("verify", byte[].class));
    // Kotlin compiles the toCollection extension into a static method on CollectionsKt, which
    // takes the receiver as its first parameter.
    METHODS.put(-5012899403102498489L, () -> CollectionsKt.class.getMethod("toCollection", Iterable.class, Collection.class));

    // SocketWrapperForPort
    METHODS.put(-3066743056516072487L, () -> System.class.getMethod("arraycopy", Object.class, int.class, Object.class, int.class, int.class));
  }

  private MethodResolver() {
  }

  /**
   * An unknown id throws NoSuchMethodException naming the id. A known id whose member is absent
   * throws the exception from getMethod or getDeclaredMethod instead.
   */
  public static Method method(long id, long key) throws ReflectiveOperationException {
    Lookup<Method> lookup = METHODS.get(id);
    if (lookup == null) throw new NoSuchMethodException("no method with id " + id);
    return lookup.find();
  }

  /**
   * Gives the same result as method for the same id.
   */
  public static Method resolveMethod(long id, long key) throws ReflectiveOperationException {
    return method(id, key);
  }

  /**
   * Works like method but over FIELDS; an unknown id throws NoSuchFieldException naming the id.
   */
  public static Field field(long id, long key) throws ReflectiveOperationException {
    Lookup<Field> lookup = FIELDS.get(id);
    if (lookup == null) throw new NoSuchFieldException("no field with id " + id);
    return lookup.find();
  }

  /**
   * Returns the varargs array itself, so args(a, b) gives {a, b}. A single Object[] argument is
   * used as the array, not wrapped in another one.
   */
  public static Object[] args(Object... values) {
    return values;
  }

  public static Object[] arguments(Object... values) {
    return values;
  }

  public static Object[] packArguments(Object... values) {
    return values;
  }

  /**
   * Returns a new zero-length array on each call, for invoking members without parameters.
   */
  public static Object[] noArgs() {
    return new Object[0];
  }

  public static Object[] noArguments() {
    return new Object[0];
  }

  /** The results of the function for each element, in order. */
  public static <T, R> List<R> map(Iterable<T> items, Function<? super T, ? extends R> function) {
    // Collects into a new ArrayList. For example, map(List.of(1, 2), x -> x * 10) gives [10, 20],
    // and an empty iterable gives an empty list.
    List<R> result = new ArrayList<>();
    for (T item : items) {
      result.add(function.apply(item));
    }
    return result;
  }

  /** The elements that the predicate accepts, in order. */
  public static <T> List<T> filter(Iterable<T> items, Predicate<? super T> predicate) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      // Keeps the source order: filtering [1, 2, 3] for odd numbers gives [1, 3].
      if (predicate.test(item)) result.add(item);
    }
    return result;
  }
}
