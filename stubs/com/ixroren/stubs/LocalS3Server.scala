// Stand-in for Amazon S3 (no S3 is reachable here): a small HTTP server on this machine that
// answers the path-style requests the AWS SDK v1 makes for objects - HEAD (exists, metadata) and
// GET - from the files under a folder, <root>/<bucket>/<key>. Point the SDK at it with the setting
// ConfigHelper.awsEndpoint ("http://127.0.0.1:<port>").
package com.ixroren.stubs

import java.net.InetSocketAddress
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter

import com.sun.net.httpserver.{HttpExchange, HttpServer}

class LocalS3Server(root: Path) extends AutoCloseable {

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)

  server.createContext("/", (exchange: HttpExchange) => {
    val file = root.resolve(exchange.getRequestURI.getPath.stripPrefix("/")).normalize()
    val headers = exchange.getResponseHeaders
    headers.set("x-amz-request-id", "local")
    if (file.startsWith(root) && Files.isRegularFile(file)) {
      val bytes = Files.readAllBytes(file)
      headers.set("Content-Type", "application/octet-stream")
      headers.set("ETag", "\"" + MessageDigest.getInstance("MD5").digest(bytes).map("%02x".format(_)).mkString + "\"")
      headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
        Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis).atZone(ZoneOffset.UTC)))
      if (exchange.getRequestMethod == "HEAD") {
        headers.set("Content-Length", bytes.length.toString)
        exchange.sendResponseHeaders(200, -1)
      } else {
        exchange.sendResponseHeaders(200, bytes.length)
        exchange.getResponseBody.write(bytes)
      }
    } else if (exchange.getRequestMethod == "HEAD") exchange.sendResponseHeaders(404, -1)
    else {
      val error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>Not found</Message></Error>"
        .getBytes("UTF-8")
      headers.set("Content-Type", "application/xml")
      exchange.sendResponseHeaders(404, error.length)
      exchange.getResponseBody.write(error)
    }
    exchange.close()
  })
  server.start()

  def endpoint: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  override def close(): Unit = server.stop(0)

}
