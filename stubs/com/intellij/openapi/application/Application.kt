// Stand-in for the host platform's threading (com.intellij.openapi.application): the event dispatch
// thread is AWT's, which also runs headless; read and write-intent actions run their block.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

object ModalityState {
  fun any(): ModalityState = this
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object WriteIntentReadAction {
  fun run(action: () -> Unit) = action()
  fun <T, E : Throwable> compute(action: () -> T): T = action()
}

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeIntentReadAction(action: () -> T): T = action()
