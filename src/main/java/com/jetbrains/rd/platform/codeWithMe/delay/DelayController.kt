/*
 * Extends FrameListener with a boolean state setter and a setter taking a nullable Duration.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import kotlin.time.Duration

interface DelayController : FrameListener {
    fun setState(state: Boolean)

    fun setDelay(delay: Duration?)
}
