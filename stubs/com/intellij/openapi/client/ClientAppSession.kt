// Stand-in for the host platform's application-level session of one client.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

class ClientAppSession(val clientId: ClientId)
