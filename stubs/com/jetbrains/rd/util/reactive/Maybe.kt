// Working replacement for the rd library's optional value: tells "no value yet" apart from a null value.
package com.jetbrains.rd.util.reactive

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T?
    get() = (this as? Just<T>)?.value
}
