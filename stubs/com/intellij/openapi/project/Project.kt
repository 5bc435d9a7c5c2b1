// Stand-in for the host platform's project: a folder with a message bus and the shared editor manager.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

class Project(basePath: Path) : ComponentManager {
  val basePath: Path = basePath.toAbsolutePath().normalize()
  val messageBus = MessageBus()
  @Volatile var isDisposed = false
  private val services = mapOf<Class<*>, Any>(FileEditorManager::class.java to FileEditorManagerEx())

  override fun <T : Any> getService(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)
}

/** Marks what works while indexes are being built. */
interface DumbAware

object DumbService {
  fun isDumbAware(o: Any?): Boolean = o is DumbAware
}
