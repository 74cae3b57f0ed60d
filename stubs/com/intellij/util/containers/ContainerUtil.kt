// Stand-in for the host's ContainerUtil: the concurrent list, copied on each change so that readers iterate a snapshot.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic
  fun <T> createConcurrentList(): ConcurrentList<T> = CopyOnWriteList()

  private class CopyOnWriteList<T> : CopyOnWriteArrayList<T>(), ConcurrentList<T>
}
