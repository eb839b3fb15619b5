package app.kiosk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server that answers each request with the status and body set last, and keeps the requests. */
class TestServer(host: String, port: Int) : AutoCloseable {
  var status = 200
  var body = ""
  val requests = mutableListOf<String>()
  private val server = HttpServer.create(InetSocketAddress(host, port), 0)
  val url = "http://$host:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      requests += "${exchange.requestURI} ${exchange.requestBody.reader().readText()}"
      val bytes = body.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
