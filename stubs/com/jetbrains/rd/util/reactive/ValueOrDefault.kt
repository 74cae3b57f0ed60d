// Stand-in for the rd library's valueOrDefault of an optional property.
package com.jetbrains.rd.util.reactive

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default
