package com.jetbrains.rdserver.links

import com.intellij.openapi.project.Project

// The links to reach a project over SSH, kept for each project.
class ProjectSshLinks {
  @Volatile
  var httpLink: String? = null
    private set

  @Volatile
  var gatewayLink: String? = null
    private set

  fun setLinks(httpLink: String, gatewayLink: String) {
    this.httpLink = httpLink
    this.gatewayLink = gatewayLink
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectSshLinks = project.getService(ProjectSshLinks::class.java)
  }
}
