package com.jetbrains.rd.platform.codeWithMe.connection.socket

class SocketHelpers private constructor()
