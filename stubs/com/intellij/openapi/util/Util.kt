// Stand-in for the host platform's com.intellij.openapi.util: keys, user data and disposal.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(name: String)

open class UserDataHolderBase {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

object Disposer {
  fun dispose(disposable: Disposable) = disposable.dispose()
}
