// Stand-in for the host platform's ProcessCanceledException: thrown when a running process is cancelled.
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException()
