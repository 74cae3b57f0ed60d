// Stand-in for the host platform's `currentSession`: the session of the client the application serves now.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

/**
 * Always the local session here. The platform returns the session of the client that is current.
 */
val Application.currentSession: ClientAppSession
  get() = localSession
