// Stand-in for the rd framework's lifetimes: a lifetime is a coroutine scope that ends when terminated.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

class Lifetime {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun terminate() = coroutineScope.cancel()
}

val Lifetime.isAlive: Boolean get() = coroutineScope.isActive

val Lifetime.isNotAlive: Boolean get() = !isAlive
