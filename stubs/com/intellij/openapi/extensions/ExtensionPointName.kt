// Stand-in for the host platform's extension point. A plug-in registers an extension by naming its
// class on a line of the resource `META-INF/extensions/<extension point name>`; the host makes one
// instance of each registered class, with its no-argument constructor, when the list is first read.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T> by lazy {
    val loader = javaClass.classLoader
    loader.getResources("META-INF/extensions/$name").toList()
      .flatMap { url -> url.openStream().bufferedReader().use { it.readLines() } }
      .map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .distinct()
      .map {
        @Suppress("UNCHECKED_CAST")
        Class.forName(it, true, loader).getDeclaredConstructor().newInstance() as T
      }
  }
}
