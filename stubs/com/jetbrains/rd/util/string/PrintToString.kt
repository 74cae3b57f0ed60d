// Stand-in for the rd library's printToString: any value, null included, as text for a log line.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
