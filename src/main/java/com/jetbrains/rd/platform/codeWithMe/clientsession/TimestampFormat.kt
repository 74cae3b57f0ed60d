package com.jetbrains.rd.platform.codeWithMe.clientsession

import java.time.format.DateTimeFormatter

/**
 * One shared instance, since DateTimeFormatter is immutable and thread-safe. Example output:
 * 14:05:09.042, with a 24-hour clock and no date.
 */
private val timestampFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

/** The format of the times the registry reports. */
fun getTimestampFormat(): DateTimeFormatter = timestampFormat
