/*
 * Checks that licence tokens are turned away without a crash. Made-up, empty and malformed tokens
 * must give null from LicenseToken.of and make the constructor throw. A null licence must give
 * null. A freshly generated self-signed certificate must be refused by both the default and the
 * test-data chain verifiers. Every failure has to be an ordinary exception and not an Error, so
 * callers can handle a bad licence like any other failure.
 */
package com.jetbrains.codeWithMe.certificates

import org.bouncycastle.x509.X509V3CertificateGenerator
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal
import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNull

class LicenseTokenTest {
  private val features = listOf("session", "portForwarding")

  private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  // a token of four parts, signed by nobody that is trusted
  private val madeUp = listOf("alice", b64("""{"name":"alice","features":[{"code":"session"}]}"""), b64("sig"), b64("cert"))
    .joinToString("-")

  @Test
  fun `every token is refused`() {
    for (token in listOf(madeUp, "", "%%% not a licence %%%", "AAAA", "a-b-c-d")) {
      // The token doubles as the assertion message, so a failing case names itself, including the
      // empty one.
      assertNull(LicenseToken.of(token, features), token)
      val error = assertFails(token) { LicenseToken(token) }
      assertFalse(error is Error, "$token: $error")
    }
  }

  @Test
  fun `of gives null without a licence`() {
    assertNull(LicenseToken.of(null, features))
  }

  @Test
  fun `a self-signed certificate is refused`() {
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val now = System.currentTimeMillis()
    val certificate = X509V3CertificateGenerator().run {
      setSerialNumber(BigInteger.ONE)
      setIssuerDN(X500Principal("CN=Self"))
      setSubjectDN(X500Principal("CN=Self"))
      setNotBefore(Date(now - 60_000))
      setNotAfter(Date(now + 3_600_000))
      setPublicKey(keys.public)
      setSignatureAlgorithm("SHA256withRSA")
      generate(keys.private)
    }
    // The certificate is also the only member of the trusted set, yet each verifier must refuse it
    // with date checks both off and on. Its validity runs from one minute before now to one hour
    // after, so the dates alone would pass.
    for (verifier in listOf(CertificateChainVerifier.createDefault(), CertificateChainVerifier.createForTestData())) {
      for (checkDates in listOf(false, true)) {
        val error = assertFails { verifier.validate(certificate.encoded, setOf(certificate.encoded), checkDates) }
        assertFalse(error is Error, error.toString())
      }
    }
  }
}
