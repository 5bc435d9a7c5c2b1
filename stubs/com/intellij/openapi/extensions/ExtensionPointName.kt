// Stand-in for the host platform's extension points: the extensions are those the host read from
// the plug-in descriptor.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = extensions[name].orEmpty() as List<T>

  /** The first extension that matches; one whose check throws is logged and passed over. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? =
    extensionList.firstOrNull { runCatching { predicate(it) }.getOrLogException(LOG) == true }

  companion object {
    private val LOG = Logger.getInstance(ExtensionPointName::class.java)

    /** Extensions by extension point name, filled by the host. */
    val extensions = ConcurrentHashMap<String, List<Any>>()
  }
}
