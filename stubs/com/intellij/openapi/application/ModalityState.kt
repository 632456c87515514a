// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.openapi.application

// The stand-in host shows no modal dialogs, so every state lets a queued action run at once.
class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField
    val NON_MODAL = ModalityState("NON_MODAL")

    private val ANY = ModalityState("ANY")

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}
