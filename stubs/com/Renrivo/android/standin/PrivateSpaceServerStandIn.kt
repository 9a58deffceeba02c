/*
 * Stand-in for the private chayns space servers (private-space.example, its key storage on
 * keystore.example, and their -dev twins), which can't be had here. It answers the requests of
 * PrivateChaynsSpaceRequest over HTTPS from what it holds in memory: a NaCl key pair per space
 * (made on first use; public key from the space API, private key from the key storage), the
 * files announced by an upload request, their signed upload and download URLs, and the uploaded
 * content (downloads honour Range), and a page's plain file uploads (POST /files, as FILE_UPLOAD sends them).
 *
 * Address and port come from the JVM settings privatespace.standin.address (a loopback address,
 * default 127.0.0.3: the site and auth stand-ins have .1 and .2) and privatespace.standin.port (default 443, the port of the code's
 * https URLs). The app reaches it unchanged, as with AuthServerStandIn, through the files [start]
 * prepares in [dir] (shared with the other stand-ins):
 *   -Djdk.net.hosts.file=<dir>/hosts              (the four host names -> the address)
 *   -Djavax.net.ssl.trustStore=<dir>/truststore.p12  (trusts the stand-in's own certificate)
 */
package com.Renrivo.android.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iwebpp.crypto.TweetNaclFast
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PrivateSpaceServerStandIn(private val dir: File = File("stubs/siteserver")) {

    /** A file as announced by its upload request; content arrives with the signed upload. */
    class StoredFile(val id: String, val request: JsonObject, val signature: String) {
        @Volatile
        var content: ByteArray? = null
    }

    val address: InetAddress = System.getProperty("privatespace.standin.address")
        .let { InetAddress.getByName(it ?: "127.0.0.3") }
    val port: Int = System.getProperty("privatespace.standin.port")?.toInt() ?: 443

    /** Key pairs by space ("person:<id>" or "site:<siteId>/<uacId>"). */
    val keyPairs = ConcurrentHashMap<String, TweetNaclFast.Box.KeyPair>()
    val files = ConcurrentHashMap<String, StoredFile>()
    private val gson = Gson()
    private var server: HttpsServer? = null

    init {
        require(address.isLoopbackAddress) { "privatespace.standin.address must be a loopback address" }
    }

    fun start(): PrivateSpaceServerStandIn {
        server = StandInKeys.httpsServer(dir, ALIAS, HOSTS, address, port, ::answer)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = exchange.requestURI.query ?: ""
        val method = exchange.requestMethod

        // The signed URLs carry their own authorization.
        if (path.size == 2 && path[0] in listOf("upload", "download")) {
            val file = files[path[1]]
            if (file == null || query != "signature=${file.signature}") return send(exchange, 403, "{\"error\":\"bad signature\"}")
            return when {
                path[0] == "upload" && method == "PUT" -> {
                    file.content = exchange.requestBody.readBytes()
                    send(exchange, 200, "{}")
                }
                path[0] == "download" && method == "GET" -> sendRange(exchange, file.content ?: return send(exchange, 404, "{}"))
                else -> send(exchange, 405, "{}")
            }
        }

        // A page's plain file upload (multipart part "files", as the app's FILE_UPLOAD sends it): kept
        // as it came, answered with its id and signed download URL.
        if (path == listOf("files") && method == "POST") {
            val file = StoredFile(UUID.randomUUID().toString(), JsonObject(), UUID.randomUUID().toString())
            file.content = multipartPart(exchange, "files") ?: return send(exchange, 400, "{\"error\":\"no file\"}")
            files[file.id] = file
            return send(exchange, 200, JsonObject().apply {
                addProperty("fileId", file.id)
                addProperty("downloadUrl", signedUrl(exchange, "download", file))
            }.toString())
        }

        val person = personOf(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            ?: return send(exchange, 401, "{\"error\":\"no token\"}")

        // Key storage: .../keystorage/v1.0/user[/<siteId>/<uacId>]
        val user = path.indexOf("user")
        if (path.any { it.contains("keystorage") } && user >= 0 && method == "GET") {
            val rest = path.drop(user + 1)
            val space = if (rest.size == 2) "site:${rest[0]}/${rest[1]}" else "person:$person"
            return send(exchange, 200, json("privateKey", b64(keyPair(space).secretKey)))
        }

        when {
            // File info with a signed download URL: /file/<fileId>
            method == "GET" && path.size == 2 && path[0] == "file" -> {
                val file = files[path[1]]?.takeIf { it.content != null } ?: return send(exchange, 404, "{\"error\":\"not found\"}")
                val reader = file.request.getAsJsonArray("users").map { it.asJsonObject }
                    .firstOrNull { it["personId"].asString == person } ?: return send(exchange, 403, "{\"error\":\"no access\"}")
                val answer = JsonObject().apply {
                    addProperty("downloadUrl", signedUrl(exchange, "download", file))
                    add("encryptedSymmetricKey", reader["encryptedSymmetricKey"])
                    add("metadata", file.request["metadata"])
                    add("encryptionVersion", file.request["encryptionVersion"])
                    add("size", file.request["size"])
                }
                send(exchange, 200, answer.toString())
            }
            // /<personId>/publickey, /<siteId>/<uacId>/publickey, /thread/<threadId>/publickey
            method == "GET" && path.last() == "publickey" ->
                send(exchange, 200, json("publicKey", b64(keyPair(space(path.dropLast(1), person)).publicKey)))
            // Upload request: the same space prefixes followed by /file
            method == "POST" && path.last() == "file" -> {
                val request = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                val file = StoredFile(UUID.randomUUID().toString(), request, UUID.randomUUID().toString())
                files[file.id] = file
                send(exchange, 200, JsonObject().apply {
                    addProperty("fileId", file.id)
                    addProperty("uploadUrl", signedUrl(exchange, "upload", file))
                }.toString())
            }
            else -> send(exchange, 404, "{\"error\":\"unknown\"}")
        }
    }

    /** Threads use the person's own keys, as the key storage knows no threads. */
    private fun space(prefix: List<String>, person: String): String = when {
        prefix.size == 2 && prefix[0] == "thread" -> "person:$person"
        prefix.size == 2 -> "site:${prefix[0]}/${prefix[1]}"
        else -> "person:${prefix.firstOrNull() ?: person}"
    }

    private fun keyPair(space: String): TweetNaclFast.Box.KeyPair = keyPairs.computeIfAbsent(space) { TweetNaclFast.Box.keyPair() }

    /** The person id of a web token (its PersonID claim, unchecked: the auth server checks tokens); else the token itself. */
    private fun personOf(token: String?): String? {
        if (token.isNullOrEmpty()) return null
        return runCatching {
            gson.fromJson(String(Base64.getUrlDecoder().decode(token.split(".")[1])), JsonObject::class.java)["PersonID"].asString
        }.getOrNull() ?: token
    }

    private fun signedUrl(exchange: HttpExchange, kind: String, file: StoredFile): String {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: HOSTS.first()
        val authority = if (port == 443) host else "$host:$port"
        return "https://$authority/$kind/${file.id}?signature=${file.signature}"
    }

    /** The content of the multipart form part [name], byte for byte. */
    private fun multipartPart(exchange: HttpExchange, name: String): ByteArray? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return null
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").firstOrNull { it.contains("name=\"$name\"") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    }

    /** Whole content, or the inclusive byte range of a "bytes=a-b" header. */
    private fun sendRange(exchange: HttpExchange, content: ByteArray) {
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        if (range == null) return sendBytes(exchange, 200, content)
        val start = range.groupValues[1].toInt()
        val end = minOf(range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, content.size - 1)
        if (start > end) return sendBytes(exchange, 416, ByteArray(0))
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${content.size}")
        sendBytes(exchange, 206, content.copyOfRange(start, end + 1))
    }

    private fun json(name: String, value: String) = JsonObject().apply { addProperty(name, value) }.toString()

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun send(exchange: HttpExchange, code: Int, body: String) = StandInKeys.send(exchange, code, body)

    private fun sendBytes(exchange: HttpExchange, code: Int, bytes: ByteArray) = StandInKeys.sendBytes(exchange, code, bytes, "application/octet-stream")

    companion object {
        /** The hosts of PrivateChaynsSpaceRequest's URLs. */
        val HOSTS = listOf("private-space.example", "private-space-dev.example", "keystore.example", "keystore-dev.example")
        private const val ALIAS = "private-space"

        /** Runs the stand-in until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = PrivateSpaceServerStandIn(File(args.firstOrNull() ?: "stubs/siteserver")).start()
            println("private space stand-in on https://${standIn.address.hostAddress}:${standIn.port} for ${HOSTS.joinToString()}")
        }
    }
}
