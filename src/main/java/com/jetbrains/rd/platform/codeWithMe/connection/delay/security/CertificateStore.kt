package com.jetbrains.rd.platform.codeWithMe.connection.delay.security

import java.security.cert.X509Certificate

/** The certificates a session's peer presented; none on a plain connection. */
class CertificateStore(val certificates: List<X509Certificate> = emptyList())
