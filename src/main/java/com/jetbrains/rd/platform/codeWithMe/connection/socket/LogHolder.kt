/*
 * Holds a package-wide logger obtained for the DebugFlags class.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.Logger

val LOGGER: Logger = Logger.getInstance(DebugFlags::class.java)
