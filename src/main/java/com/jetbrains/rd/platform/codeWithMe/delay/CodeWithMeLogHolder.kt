/*
 * Holds a single shared Logger created under the Lifetime class, so its messages appear under that
 * class's category.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime

object CodeWithMeLogHolder {

    val logger: Logger = Logger.getInstance(Lifetime::class.java)

}
