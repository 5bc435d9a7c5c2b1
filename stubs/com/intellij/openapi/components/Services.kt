// Stand-in for the host platform's service containers (com.intellij.openapi.components).
package com.intellij.openapi.components

import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.impl.FileEditorProviderManagerImpl

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("Can't find service ${T::class.java.name} in $this")

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()

suspend inline fun <reified T : Any> serviceAsync(): T = Application.service()

/** The host's application-level services. */
object Application : ComponentManager {
  // Only the file editor provider manager is registered here, while the platform's application
  // resolves every service that is declared for it.
  private val services = mapOf<Class<*>, Any>(FileEditorProviderManager::class.java to FileEditorProviderManagerImpl())

  override fun <T : Any> getService(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)
}
