/*
 * The TLS part shared by the auth, private space, mail and green pass stand-ins: each has its own
 * key pair in <dir>/<alias>.p12 for its host names, its certificate in the shared trust store
 * (<dir>/truststore.p12, password "changeit"), and its addresses in the shared hosts file. A key or
 * trust entry that is missing (e.g. after the trust store was replaced) is made anew with keytool
 * before the stand-in listens.
 */
package com.Renrivo.android.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInKeys {
    private val PASSWORD = "changeit".toCharArray()

    /** An HTTPS server on [address]:[port] with the key of [alias] for [hosts]; each exchange goes to [answer]. */
    fun httpsServer(dir: File, alias: String, hosts: List<String>, address: InetAddress, port: Int, answer: (HttpExchange) -> Unit): HttpsServer {
        require(address.isLoopbackAddress) { "a stand-in listens on a loopback address" }
        prepare(dir, alias, hosts, address)
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(dir, "$alias.p12").inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        val context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(address, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } catch (e: Exception) {
                    runCatching { send(exchange, 400, "{\"error\":\"${e.javaClass.simpleName}\"}") }
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") =
        sendBytes(exchange, code, body.toByteArray(), type)

    fun sendBytes(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    /** The PersonID claim of a bearer web token (unchecked: the auth server checks tokens), null without one. */
    fun personOf(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) return null
        return runCatching {
            val claims = String(java.util.Base64.getUrlDecoder().decode(token.split(".")[1]))
            com.google.gson.JsonParser.parseString(claims).asJsonObject["PersonID"].asString
        }.getOrNull()
    }

    private fun prepare(dir: File, alias: String, hosts: List<String>, address: InetAddress) {
        dir.mkdirs()
        val keys = File(dir, "$alias.p12")
        val trust = File(dir, "truststore.p12")
        val trusted = trust.exists() && KeyStore.getInstance("PKCS12").run {
            trust.inputStream().use { load(it, PASSWORD) }
            containsAlias(alias)
        }
        if (!keys.exists() || !trusted) {
            keys.delete()
            keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=${hosts.first()}", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
                "-keystore", keys.path, "-storetype", "PKCS12")
            val cert = File(dir, "$alias.crt")
            keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", keys.path, "-storetype", "PKCS12", "-file", cert.path)
            if (trust.exists()) keytool("-delete", "-alias", alias, "-keystore", trust.path, "-storetype", "PKCS12", ignoreFailure = true)
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", cert.path, "-keystore", trust.path, "-storetype", "PKCS12")
            cert.delete()
        }
        val hostsFile = File(dir, "hosts")
        val lines = if (hostsFile.exists()) hostsFile.readLines() else emptyList()
        val missing = hosts.filter { host -> lines.none { it.trim() == "${address.hostAddress} $host" } }
        if (missing.isNotEmpty()) {
            val others = lines.filter { line -> missing.none { line.endsWith(" $it") } }
            hostsFile.writeText((others + missing.map { "${address.hostAddress} $it" }).joinToString("\n", postfix = "\n"))
        }
    }

    private fun keytool(vararg args: String, ignoreFailure: Boolean = false) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, *args, "-storepass", String(PASSWORD)).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0 || ignoreFailure) { "keytool failed: $output" }
    }
}
