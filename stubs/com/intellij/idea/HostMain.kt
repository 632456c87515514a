// Stand-in for the host program's start: not the host's code. It does the host's part for this
// plug-in: opens the project named on the command line, serves the plug-in's HTTP handler on a
// loopback port (system property host.http.port, else a free one) and runs the plug-in's command.
@file:JvmName("HostMain")

package com.intellij.idea

import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStatusHandler
import org.jetbrains.ide.BuiltInServer
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: <command> <projectPath> [-p port] [-l address] ...")
    exitProcess(2)
  }
  ProjectManager.getInstance().loadAndOpenProject(args[1])
  val server = BuiltInServer.start(Integer.getInteger("host.http.port", 0)) { UnattendedHostStatusHandler() }
  println("HTTP server on port " + server.port)

  try {
    val result = UnattendedHostNoLobbyStarter().processExternalCommandLineAsync(args.toMutableList(), System.getProperty("user.dir")).get()
    println("Command result: " + result)
  }
  catch (e: Throwable) {
    System.err.println("The command failed:")
    e.printStackTrace()
  }
  // Like the host, this goes on serving HTTP until it is stopped.
  println("Serving until stopped (Ctrl-C)")
}
