package com.jetbrains.rd.platform.codeWithMe.network.turn

/** A TURN request that the server refused or left unanswered. */
class TurnError(message: String) : Exception(message)
