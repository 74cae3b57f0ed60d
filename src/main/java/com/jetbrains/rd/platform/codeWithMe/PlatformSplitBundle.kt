/*
 * Looks up user-visible texts by key in the messages.PlatformSplitBundle resource bundle, which is
 * loaded on first use. An unknown key throws MissingResourceException.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's user-visible texts, kept in `messages/PlatformSplitBundle.properties`.
 */
object PlatformSplitBundle {
  private const val BUNDLE = "messages.PlatformSplitBundle"

  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  fun message(key: String, vararg params: Any): String {
    val pattern = bundle.getString(key)
    // Without params the pattern is returned unchanged, so quotes and braces in it are not read as
    // MessageFormat syntax. With params, {0} takes the first one.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
