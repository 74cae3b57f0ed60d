package com.jetbrains.codeWithMe.model

import java.net.InetSocketAddress

/** The state of a forwarded port: the address it is forwarded on, when it is. */
class RdPortState(val socketAddress: InetSocketAddress?)
