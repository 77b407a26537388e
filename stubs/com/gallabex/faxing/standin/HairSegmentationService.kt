/*
 * Stand-in for the hair segmentation service (Aliyun's AuthorizeFileUpload, the OSS form upload and
 * imageseg's SegmentHair), which can't be reached here: a small HTTP server on 127.0.0.1 that the
 * real SDK reaches as its HTTP proxy (APP_PREFERENCES "protocol" = "http", "httpProxy" =
 * "http://127.0.0.1:<port>"). Cutting hair out is not rebuilt: the "hair" is taken to be the box over
 * the middle half of the photo's top third, served as a PNG cut from the uploaded photo.
 */
package com.gallabex.faxing.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

object HairSegmentationService {
    private const val PORT_PROPERTY = "hairSegmentation.port"
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val cutOuts = ConcurrentHashMap<String, ByteArray>()
    private val keys = AtomicInteger()

    /** Starts the service, once for the whole JVM (the SDK keeps its first proxy), and returns its port. */
    @Synchronized
    fun start(): Int {
        System.getProperty(PORT_PROPERTY)?.let { return it.toInt() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        return server.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        when (exchange.requestHeaders.getFirst("x-acs-action")) {
            "AuthorizeFileUpload" -> answer(exchange, 200, "application/json", """{"AccessKeyId":"standin",""" +
                """"Bucket":"standin","Endpoint":"oss.standin","ObjectKey":"k${keys.incrementAndGet()}.jpg","UseAccelerate":false}""")
            "SegmentHair" -> segment(exchange, exchange.requestURI.query.substringAfter("ImageURL=").substringAfterLast('/'))
            else -> if (exchange.requestMethod == "POST") {
                upload(exchange, body)
            } else {
                val cutOut = cutOuts[exchange.requestURI.path.removePrefix("/")]
                if (cutOut == null) answer(exchange, 404, "text/plain", "") else answer(exchange, 200, "image/png", cutOut)
            }
        }
    }

    /** The OSS form upload: keeps the "file" part's bytes under the "key" part. */
    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").associate { part ->
            Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) to
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        uploads[parts["key"] ?: ""] = (parts["file"] ?: "").toByteArray(Charsets.ISO_8859_1)
        answer(exchange, 201, "text/plain", "")
    }

    private fun segment(exchange: HttpExchange, key: String) {
        val photo = uploads[key]?.let { ImageIO.read(ByteArrayInputStream(it)) }
        if (photo == null) {
            answer(exchange, 400, "application/json", """{"Code":"InvalidFile.Content","Message":"no photo to decode"}""")
            return
        }
        val x = photo.width / 4
        val w = maxOf(photo.width / 2, 1)
        val h = maxOf(photo.height / 3, 1)
        val png = ByteArrayOutputStream().also { ImageIO.write(photo.getSubimage(x, 0, w, h), "png", it) }
        cutOuts["$key.png"] = png.toByteArray()
        val url = "http://127.0.0.1:${exchange.localAddress.port}/$key.png"
        answer(exchange, 200, "application/json", """{"RequestId":"standin","Data":{"Elements":""" +
            """[{"ImageURL":"$url","X":$x,"Y":0,"Width":$w,"Height":$h}]}}""")
    }

    private fun answer(exchange: HttpExchange, status: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start()
        println("Hair segmentation stand-in on 127.0.0.1:$port: set APP_PREFERENCES protocol=http, httpProxy=http://127.0.0.1:$port")
    }
}
