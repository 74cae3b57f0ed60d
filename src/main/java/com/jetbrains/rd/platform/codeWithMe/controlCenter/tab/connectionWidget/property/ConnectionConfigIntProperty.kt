package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.util.lifetime.Lifetime

/** A whole-number setting, shown with a [suffix] after its value. */
class ConnectionConfigIntProperty(name: String, defaultValue: Int, val suffix: String)
  : ConnectionConfigProperty<Int?>(name, defaultValue.toString()) {

  override fun subscribeOnChange(lifetime: Lifetime, handler: (Int?) -> Unit) {
    // Text that is not a whole number, such as "12a" or "", reaches the handler as null.
    value.change.advise(lifetime) { handler(it.toIntOrNull()) }
  }
}
