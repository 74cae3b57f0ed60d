package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

/**
 * A connection setting as the widget edits it: a [name], the text entered into its [value] and its default.
 */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: String) {
  /**
   * Holds the text, not T, so what the user typed is kept even when it does not parse.
   */
  val value: IProperty<String> = Property(defaultValue)

  /** Calls [handler] with the entry each time it changes while [lifetime] lasts. */
  abstract fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit)

  /**
   * Compares text: "05" is not the default "5", even though both are the same number.
   */
  open fun isDefault(): Boolean = value.value == defaultValue

  open fun reset() {
    value.set(defaultValue)
  }
}
