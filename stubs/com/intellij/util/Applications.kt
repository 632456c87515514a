// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
