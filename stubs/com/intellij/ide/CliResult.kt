// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.ide

// The outcome of a command that the host ran from its command line.
class CliResult(val exitCode: Int, val message: String?) {
  override fun toString(): String = if (message == null) "exit code $exitCode" else "exit code $exitCode: $message"

  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
