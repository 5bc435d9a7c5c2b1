// Stand-in for the rd framework's coroutine helpers.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun <T> Lifetime.async(action: suspend CoroutineScope.() -> T): Deferred<T> = coroutineScope.async(block = action)
