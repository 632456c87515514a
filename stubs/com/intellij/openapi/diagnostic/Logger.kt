// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

// Hands every message on to java.util.logging.
class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun info(message: String?) = delegate.info(message)

  fun warn(message: String?) = delegate.warning(message)

  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)

  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
