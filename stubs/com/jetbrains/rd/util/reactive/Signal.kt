// Stand-in for the rd framework's reactive primitives: a signal calls its handlers with each value
// fired; a call is answered by the handler its owner set.
package com.jetbrains.rd.util.reactive

import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(handler: (T) -> Unit) {
    handlers.add(handler)
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

class RdCall<TReq, TRes> {
  @Volatile private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  fun call(request: TReq): TRes = (handler ?: error("No handler is set")).invoke(request)
}
