// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

// A handler of the host's built-in HTTP server; see BuiltInServer for the order of the calls.
abstract class HttpRequestHandler {
  abstract fun isSupported(request: FullHttpRequest): Boolean

  // Asked only for a request that does not come from this machine.
  abstract fun isAccessible(request: HttpRequest): Boolean

  // True once the handler has answered the request.
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
