// Stand-in for the host platform's message bus: a publisher calls every subscriber of its topic.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  /**
   * A listener is added straight to the bus and can never be removed, while the platform
   * subscribes through connections that can be disposed.
   */
  fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(listener)
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val cls = topic.listenerClass
    return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, method, args ->
      subscribers[topic]?.forEach {
        try {
          method.invoke(it, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })
  }
}
