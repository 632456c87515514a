// Stand-in for the IDE platform (the host program) API: not the host's code, only the members this plug-in calls.
package org.jetbrains.ide

import com.intellij.openapi.diagnostic.Logger
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.io.send
import java.net.InetAddress
import java.net.InetSocketAddress

// The host's HTTP server on a loopback port. For each request it asks the handler isSupported, then
// isAccessible for a request from another machine, then lets it process the request.
class BuiltInServer private constructor(private val channel: Channel, private val group: EventLoopGroup) {
  val port: Int
    get() = (channel.localAddress() as InetSocketAddress).port

  fun stop() {
    channel.close().syncUninterruptibly()
    group.shutdownGracefully()
  }

  companion object {
    // The host creates its handler when the first request comes, as it does with its extensions.
    fun start(port: Int, createHandler: () -> HttpRequestHandler): BuiltInServer {
      val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
      val dispatcher = Dispatcher(lazy(createHandler))
      val channel = ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
          override fun initChannel(ch: SocketChannel) {
            ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), dispatcher)
          }
        })
        .bind(InetAddress.getLoopbackAddress(), port)
        .sync()
        .channel()
      return BuiltInServer(channel, group)
    }
  }

  @io.netty.channel.ChannelHandler.Sharable
  private class Dispatcher(private val handler: Lazy<HttpRequestHandler>) : SimpleChannelInboundHandler<FullHttpRequest>() {
    private val logger = Logger.getInstance(BuiltInServer::class.java)

    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      val status = try {
        val handler = handler.value
        val remote = (context.channel().remoteAddress() as InetSocketAddress).address
        when {
          !handler.isSupported(request) -> HttpResponseStatus.NOT_FOUND
          !remote.isLoopbackAddress && !handler.isAccessible(request) -> HttpResponseStatus.FORBIDDEN
          handler.process(QueryStringDecoder(request.uri()), request, context) -> return
          else -> HttpResponseStatus.NOT_FOUND
        }
      }
      catch (e: Throwable) {
        logger.error("HTTP handler failed on " + request.uri(), e)
        HttpResponseStatus.INTERNAL_SERVER_ERROR
      }
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)
    }
  }
}
