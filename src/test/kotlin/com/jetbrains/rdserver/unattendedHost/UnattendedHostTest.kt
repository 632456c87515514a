/*
 * Tests the manager, the status JSON, the actions, option parsing and the help path against the
 * host API. Each test opens project folders under a fresh temporary directory through the shared
 * ProjectManager, and the after-each hook closes all that are still open, so projects and
 * listening sockets do not leak into the next test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.JsonParser
import com.intellij.ide.CliResult
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.links.ProjectSshLinks
import org.apache.commons.cli.DefaultParser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Future

class UnattendedHostTest {
  @TempDir
  lateinit var dir: Path

  private val projectManager = ProjectManager.getInstance()

  @AfterEach
  fun closeProjects() {
    // Closing ends each project's lifetime, which closes any direct-address socket and runs the
    // termination actions a test registered.
    projectManager.openProjects.forEach { projectManager.closeAndDispose(it) }
  }

  /**
   * The folder is created first because loadAndOpenProject requires an existing directory; the
   * folder name becomes the project name.
   */
  private fun folder(name: String): String = Files.createDirectories(dir.resolve(name)).toString()

  @Test
  fun hiddenStringTablesStopBothClassesWhereTheyInitialise() {
    // The blobs are empty by design: each class fails on its first chunk, and on nothing before it.
    val starter = assertThrows(ExceptionInInitializerError::class.java) { UnattendedHostNoLobbyStarter() }
    assertInstanceOf(StringIndexOutOfBoundsException::class.java, starter.cause)
    val handler = assertThrows(ExceptionInInitializerError::class.java) { UnattendedHostStatusHandler() }
    assertInstanceOf(StringIndexOutOfBoundsException::class.java, handler.cause)
  }

  @Test
  fun managerListensOnTheGivenAddressAndPortUntilTheProjectCloses() {
    // Binding a socket and closing it at once borrows a free port, so the manager can be given a
    // port number known ahead of time.
    val port = ServerSocket(0).use { it.localPort }
    val loopback = InetAddress.getLoopbackAddress()
    val opened = UnattendedHostManager.openProjectAndGetDirectAddress(folder("given"), loopback, port)

    assertEquals(Pair(loopback.hostAddress, port), opened.address)
    assertEquals("tcp://${loopback.hostAddress}:$port#given", opened.project.remoteDevDirectLink())
    Socket(loopback, port).close()

    projectManager.closeAndDispose(opened.project)
    // Closing the project ran the socket-closing action on its lifetime, so a new connection is
    // refused.
    assertThrows(IOException::class.java) { Socket(loopback, port).close() }
  }

  @Test
  fun managerTakesLoopbackAndAFreePortWhenNoneIsGivenAndReusesAnOpenProject() {
    val path = folder("free")
    val project = projectManager.loadAndOpenProject(path)
    // A project opened straight through ProjectManager has no direct link until the manager
    // records one.
    assertNull(project.remoteDevDirectLink())

    val opened = UnattendedHostManager.openProjectAndGetDirectAddress(path, null, null)

    // loadAndOpenProject returns the project already open at the same path, so the manager
    // attaches its socket to that instance.
    assertTrue(opened.project === project)
    assertEquals(InetAddress.getLoopbackAddress().hostAddress, opened.address.first)
    assertNotEquals(0, opened.address.second)
    Socket(InetAddress.getLoopbackAddress(), opened.address.second).close()
  }

  @Test
  fun managerFailsOnAPathThatHoldsNoProject() {
    // ProjectManager rejects a path that is not a directory through require, which throws
    // IllegalArgumentException before any socket opens.
    assertThrows(IllegalArgumentException::class.java) {
      UnattendedHostManager.openProjectAndGetDirectAddress(dir.resolve("missing").toString(), null, null)
    }
  }

  @Test
  fun statusJsonCarriesTheLinksAndTheDateLastOpened() {
    val opened = UnattendedHostManager.openProjectAndGetDirectAddress(folder("linked"), null, null)
    ProjectSshLinks.getInstance(opened.project).setLinks("http://h/x", "gateway://g/x")

    val status = UnattendedStatusUtil.getStatus(arrayOf(opened.project))
    // dateLastOpened is the only mutable field, set here because getStatus leaves it null.
    status.projects.first().dateLastOpened = 1234L
    val project = JsonParser.parseString(status.toJson()).asJsonObject.getAsJsonArray("projects")[0].asJsonObject

    assertEquals("linked", project["name"].asString)
    assertEquals(opened.project.basePath, project["path"].asString)
    assertEquals(opened.project.remoteDevDirectLink(), project["directLink"].asString)
    assertEquals("http://h/x", project["httpLink"].asString)
    assertEquals("gateway://g/x", project["gatewayLink"].asString)
    assertEquals(1234L, project["dateLastOpened"].asLong)
  }

  @Test
  fun statusJsonListsEveryOpenProject() {
    projectManager.loadAndOpenProject(folder("one"))
    projectManager.loadAndOpenProject(folder("two"))

    val projects = JsonParser.parseString(UnattendedStatusUtil.getStatusJson()).asJsonObject.getAsJsonArray("projects")

    assertEquals(listOf("one", "two"), projects.map { it.asJsonObject["name"].asString })
    // Without a date set, Gson omits the null field rather than writing null.
    assertFalse(projects[0].asJsonObject.has("dateLastOpened"))
  }

  @Test
  fun statusFileIsRemovedWhenTheProjectCloses() {
    val project = projectManager.loadAndOpenProject(folder("status"))
    val file = Files.writeString(dir.resolve("1234"), "{}")
    // The delete action is registered on the project's lifetime, so it runs when closeAndDispose
    // terminates that lifetime.
    project.lifetime.onTerminationIfAlive(DeleteStatusFileAction(file))

    assertTrue(Files.exists(file))
    projectManager.closeAndDispose(project)
    assertFalse(Files.exists(file))
  }

  @Test
  fun closeActionClosesTheProjectNamedByAParameterAndLeavesTheOthers() {
    val named = projectManager.loadAndOpenProject(folder("named"))
    val other = projectManager.loadAndOpenProject(folder("other"))

    // Every parameter value is treated as a path, so the token entry is checked too but matches no
    // project.
    CloseRequestedProjectsAction(mapOf("token" to listOf("t"), "close" to listOf(named.basePath!!))).run()

    assertEquals(listOf(other), projectManager.openProjects.toList())
  }

  @Test
  fun portAndAddressOptionsAreParsedBesideTheProjectPath() {
    // The parser keeps the words that are not options, the command and the project path, in
    // argList in their order.
    val cmd = DefaultParser().parse(buildNoLobbyStarterCliOptions(),
      arrayOf("command", "/projects/a", "-p", "5990", "-l", "127.0.0.1"))

    assertEquals("5990", cmd.getOptionValue('p'))
    assertEquals("127.0.0.1", cmd.getOptionValue('l'))
    assertEquals(listOf("command", "/projects/a"), cmd.argList)
  }

  @Test
  fun helpPathEndsWithANonZeroResultThatCarriesTheMessage() {
    val starter = object : UnattendedHostStarterBase() {
      override fun getCommandName() = "command"
      override fun processExternalCommandLineAsync(args: MutableList<String>, currentDirectory: String?): Future<CliResult> =
        printHelpAndExitWithError("bad option", buildNoLobbyStarterCliOptions())
    }

    val result = starter.processExternalCommandLineAsync(mutableListOf(), null).get()

    assertNotEquals(0, result.exitCode)
    assertEquals("bad option", result.message)
  }
}
