// Stand-in for the backend UI DSL's button: clicking runs its action while its lifetime lasts.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

class BeButton(val text: String, private val lifetime: Lifetime, private val action: () -> Unit) : BeControl() {
  fun click() { if (lifetime.isAlive) action() }

  override fun content() = listOf("[$text]")
}
