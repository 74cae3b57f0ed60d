/*
 * Exception subclass whose message stays null when none is passed.
 */
package com.jetbrains.rd.platform.codeWithMe.clientsession

class TimingException(message: String? = null) : Exception(message)
