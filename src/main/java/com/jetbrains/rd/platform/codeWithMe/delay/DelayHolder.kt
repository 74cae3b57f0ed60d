/*
 * Declares a mutable Duration delay that implementations read and write.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import kotlin.time.Duration

interface DelayHolder {
  var delay: Duration
}
