/*
 * Stand-in for the login and token server (auth.platform.example), which can't be had here. It
 * listens on 127.0.0.2 over HTTPS and answers from the accounts it holds: it issues signed web
 * tokens (as the login dialog's page gets them), checks and renews them, hands out the tokens of
 * guarded persons and location tokens, and takes tokens back at logout.
 *
 * The app reaches it unchanged through two JVM settings, shared with the site server stand-in
 * ([dir] holds the key, the trust store and the hosts file; [start] adds what is missing):
 *   -Djdk.net.hosts.file=<dir>/hosts                 (auth.platform.example -> 127.0.0.2)
 *   -Djavax.net.ssl.trustStore=<dir>/truststore.p12  (trusts the stand-in's own certificate)
 * Both must be set before the JVM first resolves a name or opens a TLS connection.
 */
package com.Renrivo.android.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AuthServerStandIn(
    private val accounts: List<Account>,
    private val dir: File = File("stubs/siteserver"),
    private val port: Int = 443
) {
    /** A person the server knows, and the persons it guards. */
    class Account(
        val personId: String,
        val firstName: String,
        val lastName: String,
        val tobitUserId: Int,
        val guarded: List<String> = emptyList()
    )

    private val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    private val invalidated = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpsServer? = null

    /** Tokens taken back at logout. */
    val invalidatedTokens: Set<String> get() = invalidated

    /** A token for [personId], valid for [validSeconds] from [issuedAt] (negative: already expired). */
    fun issueToken(personId: String, validSeconds: Long = 3600, issuedAt: Instant = Instant.now()): String {
        val account = accounts.first { it.personId == personId }
        val payload = JsonObject().apply {
            addProperty("PersonID", account.personId)
            addProperty("FirstName", account.firstName)
            addProperty("LastName", account.lastName)
            addProperty("TobitUserID", account.tobitUserId)
            addProperty("iat", issuedAt.epochSecond)
            addProperty("exp", issuedAt.epochSecond + validSeconds)
        }
        val head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + b64(payload.toString().toByteArray())
        return head + "." + b64(sign(head))
    }

    fun start(): AuthServerStandIn {
        server = StandInKeys.httpsServer(dir, HOST, listOf(HOST), InetAddress.getByName(ADDRESS), port, ::answer)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        exchange.responseHeaders.add("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        val path = exchange.requestURI.path.removePrefix("/v2/").trimEnd('/').split("/")
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val claims = bearer?.let { validClaims(it) }

        when {
            exchange.requestMethod == "POST" && path == listOf("invalidtoken") -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                Gson().fromJson(body, JsonObject::class.java)?.get("token")?.asString?.let { invalidated.add(it) }
                send(exchange, 200, "{}")
            }
            claims == null -> send(exchange, 401, "{\"error\":\"invalid token\"}")
            exchange.requestMethod == "GET" && path == listOf("token") -> send(exchange, 200, tokenJson(bearer))
            exchange.requestMethod == "POST" && path == listOf("token", "renew") -> {
                invalidated.add(bearer)
                send(exchange, 200, tokenJson(issueToken(claims.personId)))
            }
            exchange.requestMethod == "GET" && path.size == 3 && path[0] == "token" && path[1] == "guarded" -> {
                if (path[2] !in claims.guarded) return send(exchange, 403, "{\"error\":\"not guarded\"}")
                val expires = Instant.now().plusSeconds(3600)
                val json = JsonObject().apply {
                    addProperty("token", issueToken(path[2], 3600))
                    addProperty("expires", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(expires.atOffset(ZoneOffset.UTC)))
                }
                send(exchange, 200, json.toString())
            }
            exchange.requestMethod == "GET" && path.size == 3 && path[0] == "token" && path[1] == "location" ->
                send(exchange, 200, tokenJson(issueToken(claims.personId, 600)))
            else -> send(exchange, 404, "{\"error\":\"unknown\"}")
        }
    }

    /** The account of a well-signed, unexpired token that was not taken back; else null. */
    private fun validClaims(token: String): Account? {
        val parts = token.split(".")
        if (parts.size != 3 || token in invalidated) return null
        if (!sign(parts[0] + "." + parts[1]).contentEquals(Base64.getUrlDecoder().decode(parts[2]))) return null
        val payload = Gson().fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        if (payload["exp"].asLong <= Instant.now().epochSecond) return null
        return accounts.firstOrNull { it.personId == payload["PersonID"].asString }
    }

    private fun tokenJson(token: String) = JsonObject().apply { addProperty("token", token) }.toString()

    private fun send(exchange: HttpExchange, code: Int, body: String) = StandInKeys.send(exchange, code, body)

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        const val HOST = "auth.platform.example"
        /** A loopback address of its own: the site server stand-in has 127.0.0.1:443. */
        const val ADDRESS = "127.0.0.2"

        /** Runs the server with two sample accounts until the process is stopped, printing a token. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = AuthServerStandIn(
                listOf(
                    Account("PER-001", "Alex", "Sample", 1001, guarded = listOf("PER-002")),
                    Account("PER-002", "Kim", "Sample", 1002)
                ),
                File(args.firstOrNull() ?: "stubs/siteserver")
            ).start()
            println("auth stand-in on https://$ADDRESS:443 for $HOST; token of PER-001: ${standIn.issueToken("PER-001")}")
        }
    }
}
