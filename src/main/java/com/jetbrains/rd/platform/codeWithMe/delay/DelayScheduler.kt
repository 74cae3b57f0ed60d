package com.jetbrains.rd.platform.codeWithMe.delay

import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hands the frames given to [onFrame] on to [session] in their order, each no sooner than the set delay after it
 * was given, and only while sending is enabled. The rest of [FrameListener] is [session]'s own.
 */
class DelayScheduler(lifetime: Lifetime, private val session: FrameListener) : DelayController, FrameListener by session {
  private val holder: DelayHolder = AtomicDelayHolder()
  private val paused = MutableStateFlow(false)
  /**
   * Unlimited, so onFrame never waits and never drops a frame while the channel is open.
   */
  private val pending = Channel<Pair<TimeMark, Frame>>(Channel.UNLIMITED)
  /**
   * Conflated: only the latest wake-up is kept. One sent before awaitDelay starts is taken at
   * once.
   */
  private val wakeUps = Channel<Long>(Channel.CONFLATED)

  /** `true` while sending is disabled. */
  val source: Flow<Boolean>
    get() = paused

  val delay: Duration
    get() = holder.delay

  init {
    lifetime.coroutineScope.launch { SessionLaunchLambda(this@DelayScheduler, session).invoke(this) }
  }

  override fun onFrame(frame: Frame) {
    // The mark is taken here, so the delay counts from when the frame was given, not from when the
    // sender takes it.
    pending.trySend(TimeSource.Monotonic.markNow() to frame)
  }

  override fun setState(state: Boolean) {
    // paused is the inverse of the enabled state.
    paused.value = !state
  }

  override fun setDelay(delay: Duration?) {
    // null means no delay.
    holder.delay = delay ?: Duration.ZERO
  }

  /** The next frame to send and when it was given. */
  internal suspend fun next(): Pair<TimeMark, Frame> = pending.receive()

  /** Waits [delay] milliseconds, or what [schedule] asks for if it is called meanwhile. */
  internal suspend fun awaitDelay(delay: Long) {
    // Without a wake-up, this returns after delay ms. With schedule(x) it waits x ms from that
    // point: e.g. awaitDelay(1000) and schedule(0) at 200 ms return at about 200 ms.
    withTimeoutOrNull(delay) { wakeUps.receive() }?.let { delay(it) }
  }

  /** Makes a sender waiting in [awaitDelay] wait only [delay] milliseconds more. */
  internal fun schedule(delay: Long) {
    wakeUps.trySend(delay)
  }
}
