// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.project

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  // Opens the project folder at the path, or returns the project already open there.
  @Synchronized
  fun loadAndOpenProject(path: String): Project {
    val folder = Paths.get(path).toAbsolutePath().normalize()
    require(Files.isDirectory(folder)) { "No project folder at $folder" }
    val basePath = folder.toString()
    projects.firstOrNull { it.basePath == basePath }?.let { return it }
    return Project(folder.fileName?.toString() ?: basePath, basePath).also { projects.add(it) }
  }

  // Closes the project and ends its lifetime; false if it was not open.
  fun closeAndDispose(project: Project): Boolean {
    if (!projects.remove(project)) return false
    project.projectLifetime.terminate()
    return true
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
