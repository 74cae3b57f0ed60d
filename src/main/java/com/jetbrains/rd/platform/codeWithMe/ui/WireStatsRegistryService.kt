package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Application service that lists the stats of the wires alive now. */
class WireStatsRegistryService {
  private val wires = CopyOnWriteArrayList<WireStats>()

  val registeredWires: List<WireStats>
    get() = wires.toList()

  /** Lists [stats] until [lifetime] ends. */
  fun register(lifetime: Lifetime, stats: WireStats) {
    // Adds only if the lifetime was still alive and took the removal, so an ended lifetime never
    // leaves its wire listed.
    if (lifetime.onTerminationIfAlive { wires.remove(stats) }) wires.add(stats)
  }

  companion object {
    fun getInstance(): WireStatsRegistryService = service()
  }
}
