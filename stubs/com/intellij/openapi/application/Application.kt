// Stand-in for the host platform's application: its message bus and the local client's session.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.MessageBus

class Application internal constructor() {
  val messageBus: MessageBus = MessageBus()
  val localSession: ClientAppSession = ClientAppSession(ClientId("Host"))

  companion object {
    @JvmStatic val instance: Application by lazy { Application() }
  }
}
