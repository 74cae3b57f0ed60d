/*
 * Holds a single shared Logger created under AsyncFlushChannel's class, so its output uses that
 * category.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.Logger

object ClientLogHolder {

  val logger: Logger = Logger.getInstance(AsyncFlushChannel::class.java)

}
