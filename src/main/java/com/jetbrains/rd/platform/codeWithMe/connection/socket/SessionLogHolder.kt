/*
 * Logger private to this file, registered under the DebugFlags class.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.Logger

private val SESSION_LOGGER: Logger = Logger.getInstance(DebugFlags::class.java)
