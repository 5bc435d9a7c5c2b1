// Stand-in for the rd protocol's extension listener: the host hands each listener the model of its
// type when a client connects.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

interface RootExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.jetbrains.rd.rootExtListener")
  }
}
