// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

// Creates the file and any missing parent folders; fails with FileAlreadyExistsException if it is there.
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

// Writes the text as UTF-8, replacing what the file held.
fun Path.write(data: String): Path = Files.writeString(this, data)
