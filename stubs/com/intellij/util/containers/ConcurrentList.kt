// Stand-in for the host's ConcurrentList: a list that several threads may read and change at once.
package com.intellij.util.containers

interface ConcurrentList<E> : MutableList<E>
