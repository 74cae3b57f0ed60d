// Stand-in for the host platform's `application` shortcut: the running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application
  get() = Application.instance
