package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

// Run when the project's lifetime ends: removes the project's status file.
class DeleteStatusFileAction(private val file: Path) : () -> Unit {
  override fun invoke() {
    Files.deleteIfExists(file)
  }
}
