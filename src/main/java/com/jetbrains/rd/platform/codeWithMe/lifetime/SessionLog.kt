/*
 * Holds the shared logger, named after ClientSession, for session code.
 */
package com.jetbrains.rd.platform.codeWithMe.lifetime

import com.intellij.openapi.diagnostic.Logger

object SessionLog {

  val logger: Logger = Logger.getInstance(ClientSession::class.java)

}
