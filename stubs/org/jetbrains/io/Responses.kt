// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil

// Writes the response to the channel, keeping the connection open only if the request asked for it.
fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  if (this is FullHttpResponse) {
    HttpUtil.setContentLength(this, content().readableBytes().toLong())
  }
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  HttpUtil.setKeepAlive(this, keepAlive)
  val written = channel.writeAndFlush(this)
  if (!keepAlive) {
    written.addListener(ChannelFutureListener.CLOSE)
  }
}
