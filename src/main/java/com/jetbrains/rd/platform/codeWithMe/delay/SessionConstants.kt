/*
 * Holds no members and cannot be instantiated, since its constructor is private.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

class SessionConstants private constructor()
