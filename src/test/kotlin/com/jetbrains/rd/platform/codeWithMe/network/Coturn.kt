/*
 * Runs a turnserver process on loopback for tests. The constructor blocks until the server answers
 * UDP, and close stops the process and removes its temp directory. The config file is empty, so
 * every setting comes from the command line. The user database, pid file and log all live in the
 * temp directory.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.file.Files

/** coturn, Debian's STUN/TURN server, on a free 127.0.0.1 port with the user u:p in realm "test", until closed. */
class Coturn : AutoCloseable {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val dir = Files.createTempDirectory("coturn").toFile()
  /**
   * A free UDP port is found by binding port 0 and releasing the socket at once.
   */
  val address = InetSocketAddress(loopback, DatagramSocket(0, loopback).use { it.localPort })
  /**
   * stdout and stderr both go to turnserver.log, which the startup error message reads back.
   */
  private val process = ProcessBuilder(
    "turnserver", "-c", File(dir, "empty.conf").apply { createNewFile() }.path,
    "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1", "--listening-port=${address.port}",
    "--min-port=49160", "--max-port=49200", "--lt-cred-mech", "--user=u:p", "--realm=test",
    "--no-tls", "--no-dtls", "--allow-loopback-peers", "--no-cli",
    "--userdb=$dir/turndb", "--pidfile=$dir/turnserver.pid", "--log-file=stdout", "--simple-log",
  ).redirectErrorStream(true).redirectOutput(File(dir, "turnserver.log")).start()

  /**
   * Runs after the property initializers, so process is already started when probing begins.
   */
  init {
    awaitListening()
  }

  /** Sends a bare Allocate until the server answers (with its 401 challenge). */
  private fun awaitListening() = DatagramSocket().use { probe ->
    probe.soTimeout = 100
    // The same fixed request is sent on every attempt.
    val request = byteArrayOf(0, 3, 0, 0, 0x21, 0x12, 0xA4.toByte(), 0x42) + ByteArray(12) { it.toByte() }
    // 50 attempts with a 100 ms receive timeout give the server about 5 s to start. Any reply
    // counts, whatever its content.
    repeat(50) {
      probe.send(DatagramPacket(request, request.size, address))
      try { return@use probe.receive(DatagramPacket(ByteArray(1500), 1500)) } catch (_: SocketTimeoutException) {}
    }
    error("turnserver did not start: " + File(dir, "turnserver.log").readText())
  }

  override fun close() {
    process.destroy()
    // Waiting for exit comes before deleting the directory, so the server is no longer writing
    // there.
    process.waitFor()
    dir.deleteRecursively()
  }
}
