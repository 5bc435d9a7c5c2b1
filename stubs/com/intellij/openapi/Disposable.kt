// Stand-in for the host platform's Disposable.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
