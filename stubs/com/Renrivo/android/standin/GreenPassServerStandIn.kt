/*
 * Stand-in for the green pass and image servers, which can't be had here: the pass info
 * (pass.example/Info/1, WalletManager.greenPassUrl), the person images (images.example/u/<personId>)
 * and the QR code images (qrcodes.example/qr-code-generator/v1.0/png) that GreenPassService loads,
 * and the image uploads of a scanned document (images.example/image) and of a share to the chat
 * (api.imagecloud.example/image).
 * It listens on 127.0.0.10 (-Dgreenpass.standin.address to move it) over HTTPS and answers from
 * its data file (stubs/siteserver/greenpass.json, the passes by person id):
 *   GET /Info/1            the pass of the bearer token's person (404 without one, 401 without token)
 *   GET /u/<personId>      a PNG (?size=, default 100) of the person's initials on a colour of its id
 *   GET .../png?value=     a PNG (?width=) of a module grid drawn from the value's SHA-256; it
 *                          stands for the code's picture only and is not a readable QR code
 *   POST /image            keeps the body (401 without a person's token, 400 when empty) and answers
 *                          {"base":"https://<host>/i","key":<the body's SHA-256>}
 *   GET /i/<key>           an uploaded image as it came
 * The app reaches it unchanged through the shared hosts file and trust store (see StandInKeys).
 */
package com.Renrivo.android.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import javax.imageio.ImageIO

class GreenPassServerStandIn(
    dataFile: File = File("stubs/siteserver/greenpass.json"),
    private val dir: File = dataFile.parentFile,
    private val port: Int = 443,
) {
    private val passes: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonObject("passes")

    /** The paths asked for, in order (host and path). */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** The uploaded images by key, each with its content type. */
    val uploads: MutableMap<String, Pair<String, ByteArray>> = java.util.concurrent.ConcurrentHashMap()

    val address: InetAddress = InetAddress.getByName(System.getProperty("greenpass.standin.address") ?: "127.0.0.10")
    private var server: HttpsServer? = null

    fun start(): GreenPassServerStandIn {
        System.setProperty("java.awt.headless", "true")
        server = StandInKeys.httpsServer(dir, ALIAS, HOSTS, address, port, ::answer)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: ""
        val path = exchange.requestURI.path
        requests.add(host + path)
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=").lowercase() to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            host == "pass.example" && path == "/Info/1" -> {
                val person = StandInKeys.personOf(exchange) ?: return StandInKeys.send(exchange, 401, "{}")
                val pass = passes.getAsJsonObject(person) ?: return StandInKeys.send(exchange, 404, "{}")
                StandInKeys.send(exchange, 200, pass.toString())
            }
            host == "images.example" && path.startsWith("/u/") ->
                png(exchange, personImage(path.removePrefix("/u/"), query["size"]?.toIntOrNull() ?: 100))
            host == "qrcodes.example" && path.endsWith("/png") && query["value"] != null ->
                png(exchange, codeImage(query["value"]!!, query["width"]?.toIntOrNull() ?: 285))
            host in UPLOAD_HOSTS && path == "/image" && exchange.requestMethod == "POST" -> {
                StandInKeys.personOf(exchange) ?: return StandInKeys.send(exchange, 401, "{}")
                val bytes = exchange.requestBody.readBytes()
                if (bytes.isEmpty()) return StandInKeys.send(exchange, 400, "{}")
                val key = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                uploads[key] = (exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes
                StandInKeys.send(exchange, 200, "{\"base\":\"https://$host/i\",\"key\":\"$key\"}")
            }
            host in UPLOAD_HOSTS && path.startsWith("/i/") -> {
                val (type, bytes) = uploads[path.removePrefix("/i/")] ?: return StandInKeys.send(exchange, 404, "{}")
                StandInKeys.sendBytes(exchange, 200, bytes, type)
            }
            else -> StandInKeys.send(exchange, 404, "{}")
        }
    }

    private fun png(exchange: HttpExchange, image: BufferedImage) {
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        StandInKeys.sendBytes(exchange, 200, bytes, "image/png")
    }

    private fun personImage(personId: String, size: Int): BufferedImage {
        val user = passes.getAsJsonObject(personId)?.getAsJsonObject("user")
        val initials = listOf("firstName", "lastName").mapNotNull { user?.get(it)?.asString?.firstOrNull() }.joinToString("").ifEmpty { "?" }
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0x808080 or (personId.hashCode() and 0x7f7f7f))
            fillRect(0, 0, size, size)
            color = Color.WHITE
            font = Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 5)
            drawString(initials, (size - fontMetrics.stringWidth(initials)) / 2, (size + fontMetrics.ascent - fontMetrics.descent) / 2)
            dispose()
        }
        return image
    }

    private fun codeImage(value: String, width: Int): BufferedImage {
        val bits = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        val modules = 16
        val cell = maxOf(1, width / modules)
        val image = BufferedImage(width, width, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, width, width)
            color = Color.BLACK
            for (i in 0 until modules * modules) {
                if ((bits[i / 8 % bits.size].toInt() shr (i % 8)) and 1 == 1) fillRect(i % modules * cell, i / modules * cell, cell, cell)
            }
            dispose()
        }
        return image
    }

    companion object {
        val HOSTS = listOf("pass.example", "images.example", "qrcodes.example", "api.imagecloud.example")
        private val UPLOAD_HOSTS = listOf("images.example", "api.imagecloud.example")
        private const val ALIAS = "green-pass"

        /** Runs the stand-in until the process is stopped: GreenPassServerStandIn [data file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = GreenPassServerStandIn(File(args.firstOrNull() ?: "stubs/siteserver/greenpass.json")).start()
            println("green pass stand-in on https://${standIn.address.hostAddress}:443 for ${HOSTS.joinToString()}")
        }
    }
}
