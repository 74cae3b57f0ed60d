/*
 * Declares no members, and its private constructor prevents creating instances from outside the
 * class.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

class FlowUtils private constructor()
