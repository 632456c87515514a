package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

// Opens projects for direct connections, without a lobby.
class UnattendedHostManager {
  @Volatile
  var directMode = false
    private set

  private val directLinks = ConcurrentHashMap<Project, String>()

  fun setDirectMode() {
    directMode = true
  }

  internal fun directLink(project: Project): String? = directLinks[project]

  // The project and the address, host and port, on which it listens.
  class DirectAddress(val project: Project, val address: Pair<String, Int>)

  companion object {
    private val instance = UnattendedHostManager()

    @JvmStatic
    fun getInstance(): UnattendedHostManager = instance

    // Listens on the address (else loopback) and port (else a free one) until the project closes.
    fun openProjectAndGetDirectAddress(projectPath: String, lobbyAddress: InetAddress?, port: Int?): DirectAddress {
      val project = ProjectManager.getInstance().loadAndOpenProject(projectPath)
      val address = lobbyAddress ?: InetAddress.getLoopbackAddress()
      val socket = ServerSocket(port ?: 0, 50, address)
      if (!project.lifetime.onTerminationIfAlive { socket.close() }) {
        socket.close()
        throw IllegalStateException("project ${project.name} closed while it opened")
      }
      val host = address.hostAddress
      instance.directLinks[project] = URI("tcp", null, host, socket.localPort, null, null, project.name).toASCIIString()
      return DirectAddress(project, Pair(host, socket.localPort))
    }
  }
}

// The direct link that UnattendedHostManager recorded for the project; null when it opened none.
fun Project.remoteDevDirectLink(): String? = UnattendedHostManager.getInstance().directLink(this)
