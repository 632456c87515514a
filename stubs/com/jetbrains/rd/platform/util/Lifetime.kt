// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

// Ends once; the actions added while it lives run when it ends, the last added first.
class Lifetime {
  private val actions = ArrayDeque<() -> Unit>()

  var isAlive = true
    private set

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (!isAlive) return false
    actions.addLast(action)
    return true
  }

  fun terminate() {
    val toRun = synchronized(this) {
      if (!isAlive) return
      isAlive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

// Ends when the project closes.
val Project.lifetime: Lifetime
  get() = projectLifetime
