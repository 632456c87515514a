package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.ProjectManager

// Closes each open project whose path is one of the request's parameter values.
class CloseRequestedProjectsAction(private val parameters: Map<String, List<String>>) : Runnable {
  override fun run() {
    val paths = parameters.values.flatten().toSet()
    val projectManager = ProjectManager.getInstance()
    for (project in projectManager.openProjects) {
      if (project.basePath in paths) {
        projectManager.closeAndDispose(project)
      }
    }
  }
}
