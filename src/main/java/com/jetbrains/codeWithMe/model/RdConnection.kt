package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Signal

/**
 * One client connection to a forwarded port: bytes and shutdowns towards the local service
 * (destination) and towards the client's accepted socket.
 */
class RdConnection(val connectionId: Int, val clientInitiatedPortNumber: Int) {
  /** Where the handlers of this connection's signals run; on the firing thread while none is set. */
  @Volatile var scheduler: IScheduler? = null

  /**
   * Every signal of the connection is a ConnectionSignal, so setting scheduler moves the handlers
   * of all of them at once.
   */
  val ready: ISignal<Unit> = ConnectionSignal()
  val toDestinationSocket: ISignal<DebugTrafficInfo> = ConnectionSignal()
  val toServerSocket: ISignal<DebugTrafficInfo> = ConnectionSignal()
  val acceptedConnectionSocketInputShutdown: ISignal<Unit> = ConnectionSignal()
  val acceptedConnectionSocketOutputShutdown: ISignal<Unit> = ConnectionSignal()
  val destinationSocketInputShutdown: ISignal<Unit> = ConnectionSignal()
  val destinationSocketOutputShutdown: ISignal<Unit> = ConnectionSignal()

  /**
   * An inner class, so each fire reads this connection's current scheduler.
   */
  private inner class ConnectionSignal<T> : Signal<T>() {
    override fun fire(value: T) {
      // The volatile field is read once into a local, so a concurrent change cannot fall between
      // the null check and the use.
      val scheduler = scheduler ?: return super.fire(value)
      scheduler.queue { super.fire(value) }
    }
  }
}
