/*
 * Builds a JSON report of projects by gathering each one's name, base path, the direct link
 * UnattendedHostManager recorded and the HTTP and gateway links from its ProjectSshLinks service,
 * then serialising the list with Gson.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.links.ProjectSshLinks

object UnattendedStatusUtil {
  class ProjectStatus(
    val name: String,
    val path: String?,
    val directLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
    var dateLastOpened: Long? = null,
  )

  class Status(val projects: List<ProjectStatus>) {
    /**
     * Gson leaves out null fields by default, so a project with no date, path or link has no key
     * for it.
     */
    fun toJson(): String = Gson().toJson(this)
  }

  fun getStatus(projects: Array<Project>): Status = Status(projects.map {
    val links = ProjectSshLinks.getInstance(it)
    ProjectStatus(it.name, it.basePath, it.remoteDevDirectLink(), links.httpLink, links.gatewayLink)
  })

  // The status of the host's open projects, the default project left out.
  fun getStatusJson(): String =
    getStatus(ProjectManager.getInstance().openProjects.filter { !it.isDefault }.toTypedArray()).toJson()
}
