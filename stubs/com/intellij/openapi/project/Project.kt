// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.project

import com.jetbrains.rd.platform.util.Lifetime
import java.util.concurrent.ConcurrentHashMap

class Project(val name: String, val basePath: String?, val isDefault: Boolean = false) {
  internal val projectLifetime = Lifetime()

  private val services = ConcurrentHashMap<Class<*>, Any>()

  // A per-project service: one instance of the class for each project, made on first request.
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })

  override fun toString(): String = "Project($name, $basePath)"
}
