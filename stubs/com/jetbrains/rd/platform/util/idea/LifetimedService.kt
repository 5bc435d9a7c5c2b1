// Stand-in for the rd platform's service base class: disposing the service ends its lifetime.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

open class LifetimedService : Disposable {
  val serviceLifetime = Lifetime()

  override fun dispose() = serviceLifetime.terminate()
}
