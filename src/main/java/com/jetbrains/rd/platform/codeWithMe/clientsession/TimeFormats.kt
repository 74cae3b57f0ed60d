package com.jetbrains.rd.platform.codeWithMe.clientsession

import java.time.format.DateTimeFormatter

/**
 * Gives access to the registry's timestamp formatter.
 */
class TimeFormats private constructor() {
    val formatter: DateTimeFormatter
        get() = getTimestampFormat()
}
