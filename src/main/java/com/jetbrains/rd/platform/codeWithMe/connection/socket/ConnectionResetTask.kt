/*
 * Runs the socket connection's connect loop as a suspending task, then records the connection as
 * closed.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import kotlinx.coroutines.CoroutineScope

internal class ConnectionResetTask(private val socketConnection: SocketConnection) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Suspends until the loop ends; a thrown exception, including cancellation, still
            // reaches the finally block.
            socketConnection.connectLoop()
        } finally {
            // The connection is marked closed however the run ends.
            socketConnection.connected.set(ClosedState)
        }
    }
}
