/*
 * Gives an implementing type a read-only name string.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

interface NamedEntity {

  val name: String
}
