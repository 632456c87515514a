// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.application

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.Executors

class Application {
  private val logger = Logger.getInstance(Application::class.java)

  // The host's UI thread: actions run one at a time, in the order they were queued.
  private val uiThread = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "host UI thread").apply { isDaemon = true }
  }

  fun invokeLater(runnable: Runnable, state: ModalityState) {
    uiThread.execute(runnable)
  }

  // The stand-in host keeps its state in memory only, so saving it has nothing to write.
  fun saveAll() {
    logger.info("Application state saved")
  }
}
