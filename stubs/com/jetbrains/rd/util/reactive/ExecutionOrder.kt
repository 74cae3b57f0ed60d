// Stand-in for the rd library's execution order of a scheduler made from an executor.
package com.jetbrains.rd.util.reactive

enum class ExecutionOrder { Sequential }
