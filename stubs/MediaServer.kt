// Stand-in for the media server that issues download tickets: a small HTTPS file server on
// 127.0.0.1 at a free port, serving the files of one folder by name with Content-Length and a
// Content-Type from the file's extension, 404 for any other path. Its certificate, made here for
// 127.0.0.1, becomes the trust of HttpsURLConnection's default SSLSocketFactory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class MediaServer(private val folder: File) : AutoCloseable {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
  val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
    httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
    createContext("/") { exchange -> exchange.use { serve(it) } }
    start()
  }
  val baseUrl = "https://127.0.0.1:${server.address.port}"

  init {
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
  }

  private fun serve(exchange: HttpExchange) {
    val file = File(folder, exchange.requestURI.path.removePrefix("/"))
    if (exchange.requestMethod != "GET" || !file.isFile || file.canonicalFile.parentFile != folder.canonicalFile) {
      exchange.sendResponseHeaders(404, -1)
      return
    }
    exchange.responseHeaders.add("Content-Type", CONTENT_TYPES[file.extension.lowercase()] ?: "application/octet-stream")
    exchange.sendResponseHeaders(200, file.length())
    file.inputStream().use { it.copyTo(exchange.responseBody) }
  }

  override fun close() = server.stop(0)

  private companion object {
    val CONTENT_TYPES = mapOf(
      "jpg" to "image/jpeg",
      "jpeg" to "image/jpeg",
      "png" to "image/png",
      "webp" to "image/webp",
      "heic" to "image/heic",
      "mp4" to "video/mp4",
      "mov" to "video/quicktime",
      "txt" to "text/plain",
    )
  }
}
