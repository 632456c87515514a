// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package com.intellij.remoteDev.util

import java.net.URLEncoder

object RemoteDevProtocolUtil {
  // A link a browser opens; the parameters travel in the fragment.
  @JvmStatic
  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/connect#" + encode(params)

  // The same parameters under the client's own "gateway" scheme.
  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>): String = "gateway://connect#" + encode(params)

  private fun encode(params: Map<String, String>): String =
    params.entries.joinToString("&") { (key, value) ->
      URLEncoder.encode(key, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
    }
}
