/*
 * Creates one top-level Logger, keyed to the DelayController class.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(DelayController::class.java)
