/*
 * Holds a single shared Logger created under DelayScheduler's class, so its output uses that
 * category.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.Logger

object ProcessLogHolder {

  val logger: Logger = Logger.getInstance(DelayScheduler::class.java)

}
