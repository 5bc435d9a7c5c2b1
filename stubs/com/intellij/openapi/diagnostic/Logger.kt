// Stand-in for the host platform's logger: info, warnings and errors go to standard error;
// debug and trace output is off.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun info(message: String) = System.err.println("INFO [$name] $message")
  fun warn(message: String) = System.err.println("WARN [$name] $message")
  fun error(message: String) = System.err.println("ERROR [$name] $message")
  fun debug(message: String) {}
  fun trace(message: String) {}

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}

fun Logger.debug(message: () -> String) {}

fun Logger.trace(message: () -> String) {}

fun <T> Result<T>.getOrLogException(logger: Logger): T? =
  onFailure { logger.error(it.stackTraceToString()) }.getOrNull()
