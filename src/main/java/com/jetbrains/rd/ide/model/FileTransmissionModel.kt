package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * The model both sides of a file transfer share: a session per requested file, the transfer settings
 * and the call that asks the other side for a file by its path.
 */
class FileTransmissionModel(override val protocol: Protocol) : IRdDynamic {
  val sessions = ViewableMap<FileTransmissionRequest, FileTransmissionSession>()
  val experimentalMode = RdOptionalProperty<Boolean>(this)
  val chunkSizeKB = RdOptionalProperty<Int>(this)
  val packetSizeKB = RdOptionalProperty<Int>(this)
  val ackSizeKB = RdOptionalProperty<Int>(this)
  val fetchFile = RdCall<String, FileTransmissionRequest?>()

  init {
    // Every session in the map is given this model's protocol, both those present now and those
    // added later. The Eternal lifetime keeps this view for as long as the model lives.
    sessions.view(Lifetime.Eternal) { _, _, session -> session.protocol = protocol }
  }
}

/**
 * As a map key it compares both fields, so the same name with another uuid is a separate session.
 */
data class FileTransmissionRequest(val name: String, val uuid: String)

/** One file on its way: [chunk]s from the sender, [ack] (classic mode) or [ackLength] (experimental mode) from the receiver. */
class FileTransmissionSession : IRdDynamic {
  /**
   * Null until the model's sessions view sets it. The internal setter keeps other modules from
   * changing it.
   */
  override var protocol: Protocol? = null
    internal set
  val chunk = RdSignal<FileTransmissionChunk>(this)
  val ack = RdSignal<Unit>(this)
  val ackLength = RdOptionalProperty<Long>(this)
}

class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?)
