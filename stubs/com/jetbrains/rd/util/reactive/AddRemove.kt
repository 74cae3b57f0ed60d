// Stand-in for the rd library's kind of change of a reactive map.
package com.jetbrains.rd.util.reactive

enum class AddRemove { Add, Remove }
