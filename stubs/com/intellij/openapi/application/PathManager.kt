// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.application

object PathManager {
  // The host's installation folder; this stand-in host runs from its working directory.
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")
}
