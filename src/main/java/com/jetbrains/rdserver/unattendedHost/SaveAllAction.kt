package com.jetbrains.rdserver.unattendedHost

import com.intellij.util.application

// Saves the host application's state.
object SaveAllAction : Runnable {
  override fun run() {
    application.saveAll()
  }
}
