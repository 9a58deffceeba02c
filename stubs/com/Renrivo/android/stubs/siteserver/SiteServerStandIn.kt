/*
 * Stand-in for the site's servers, which can't be had here: the gRPC services (navigation items,
 * pages, site settings, current user) on service-rpc.chayns.net, service-rpc.example and
 * settings.example, the HTTP API (with the chayns code lookup) on api.example and the site's pages on site.example. It listens
 * on 127.0.0.1 (TLS, port 443 by default) and answers every request from a small data file
 * (stubs/siteserver/site.json). The app reaches it through the JVM settings
 * -Djdk.net.hosts.file=stubs/siteserver/hosts and -Djavax.net.ssl.trustStore=stubs/siteserver/truststore.p12
 * (password "changeit"); its addresses stay as they are. The HTTP API also takes what the app posts:
 * the device token (POST /DeviceSettings/), the push settings (kept and answered back on
 * /User/PushSettings) and other bodies such as a push's direct reply, all kept in [SiteServerStandIn.received].
 *
 * One TLS port serves both protocols: the connection's server name (SNI) picks HTTP/2 for the
 * gRPC hosts, HTTP/1.1 for the others, and the decrypted stream goes to a local gRPC server
 * (OkHttp transport) or to the JDK's HTTP server.
 */
package com.Renrivo.android.stubs.siteserver

import com.Renrivo.android.slitte.BasicRequest
import com.Renrivo.android.slitte.ChaynsSiteServiceGrpc
import com.Renrivo.android.slitte.DavidWebAccess
import com.Renrivo.android.slitte.DesignImage
import com.Renrivo.android.slitte.GetCurrentUserResponse
import com.Renrivo.android.slitte.GetMultipleSettingsRequest
import com.Renrivo.android.slitte.GetMultipleSettingsResponse
import com.Renrivo.android.slitte.GetNavigationItemsResponse
import com.Renrivo.android.slitte.GetPageResponse
import com.Renrivo.android.slitte.GetPagesResponse
import com.Renrivo.android.slitte.GetSettingsResponse
import com.Renrivo.android.slitte.GetUacGroupsResponse
import com.Renrivo.android.slitte.Icon
import com.Renrivo.android.slitte.IconStyle
import com.Renrivo.android.slitte.NavigationItem
import com.Renrivo.android.slitte.Page
import com.Renrivo.android.slitte.PageServiceGrpc
import com.Renrivo.android.slitte.ResolveIdsRequest
import com.Renrivo.android.slitte.ResolveIdsResponse
import com.Renrivo.android.slitte.RpcError
import com.Renrivo.android.slitte.SiteDesign
import com.Renrivo.android.slitte.SiteSettings
import com.Renrivo.android.slitte.SiteSettingsServiceGrpc
import com.Renrivo.android.slitte.User
import com.Renrivo.android.slitte.UserServiceGrpc
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.Empty
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.grpc.Contexts
import io.grpc.InsecureServerCredentials
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The site the stand-in holds, read from its data file. */
class SiteData(json: JsonObject) {
    val siteId: String = json["siteId"].asString
    val locationId: String = json["locationId"]?.asString ?: ""
    val language: String = json["language"]?.asString ?: "de"
    val navigationItems: JsonArray = json.getAsJsonArray("navigationItems") ?: JsonArray()
    val defaultPageQueryParameters: JsonObject = json.getAsJsonObject("defaultPageQueryParameters") ?: JsonObject()
    val davidWebAccesses: JsonArray = json.getAsJsonArray("davidWebAccesses") ?: JsonArray()
    val pages: JsonArray = json.getAsJsonArray("pages") ?: JsonArray()
    val settings: JsonObject = json.getAsJsonObject("settings") ?: JsonObject()
    val tapps: JsonArray = json.getAsJsonArray("tapps") ?: JsonArray()
    val suffixes: JsonArray = json.getAsJsonArray("suffixes") ?: JsonArray()
    val chaynsCodes: JsonArray = json.getAsJsonArray("chaynsCodes") ?: JsonArray()
    /** By parent person id: the persons they guard (firstname, lastname, child). */
    val guardians: JsonObject = json.getAsJsonObject("guardians") ?: JsonObject()
    val deviceSettings: JsonObject = json.getAsJsonObject("deviceSettings") ?: JsonObject()
    /** The remote lock backend's locks; created ones are added, kept in memory. */
    val locks: JsonArray = json.getAsJsonArray("locks") ?: JsonArray()
    /** The sharing backend's bikes: bikeId, bikeType, bikeKey, bikeUserKeyId. */
    val bikes: JsonArray = json.getAsJsonArray("bikes") ?: JsonArray()
    /** The beacon administration's beacons; created ones are added, kept in memory. */
    val beacons: JsonArray = json.getAsJsonArray("beacons") ?: JsonArray()

    companion object {
        fun read(file: File): SiteData = SiteData(JsonParser.parseString(file.readText()).asJsonObject)
    }
}

/** Builds the gRPC answers from the site data. */
class SiteAnswers(private val site: SiteData) {

    private fun error(status: Int, message: String, request: String) = RpcError.newBuilder()
        .setHttpStatusCode(status)
        .setErrorCode(if (status == 401) "unauthorized" else "not_found")
        .setDisplayMessage(message)
        .setDetails(request)
        .setRequestId(Integer.toHexString(request.hashCode()))
        .build()

    private fun siteError(request: BasicRequest): RpcError? =
        if (request.siteId != site.siteId) error(404, "Unknown site ${request.siteId}", "siteId=${request.siteId}") else null

    private fun icon(json: JsonObject?): Icon? {
        json ?: return null
        val style = json["style"]?.asString?.let { runCatching { IconStyle.valueOf("ICON_STYLE_" + it.uppercase()) }.getOrNull() }
        return Icon.newBuilder().setValue(json["value"]?.asString ?: "").setStyle(style ?: IconStyle.ICON_STYLE_REGULAR).build()
    }

    private fun strings(json: JsonObject?): Map<String, String> =
        json?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()

    fun navigationItem(json: JsonObject): NavigationItem {
        val builder = NavigationItem.newBuilder()
            .setId(json["id"].asInt)
            .setSource(json["source"]?.asString ?: "")
            .setIdentifier(json["identifier"]?.asString ?: "")
            .setIsHidden(json["hidden"]?.asBoolean ?: false)
            .setType(NavigationItem.NavigationItemType.valueOf("NAVIGATION_ITEM_TYPE_" + (json["type"]?.asString ?: "PAGE").uppercase()))
            .putAllShowNames(strings(json.getAsJsonObject("showNames")))
            .putAllMenuNames(strings(json.getAsJsonObject("menuNames")))
            .putAllQueryParameters(strings(json.getAsJsonObject("queryParameters")))
        icon(json.getAsJsonObject("icon"))?.let { builder.setIcon(it) }
        json.getAsJsonArray("children")?.forEach { builder.addChildren(navigationItem(it.asJsonObject)) }
        return builder.build()
    }

    fun page(json: JsonObject): Page {
        val builder = Page.newBuilder()
            .setId(json["id"].asInt)
            .setSortId(json["sortId"]?.asInt ?: 0)
            .setUrl(json["url"]?.asString ?: "")
            .setParentId(json["parentId"]?.asInt ?: 0)
            .setIsHiddenFromMenu(json["hidden"]?.asBoolean ?: false)
            .setIsLoginRequired(json["loginRequired"]?.asBoolean ?: false)
            .setShowInApp(true)
            .putAllShowNames(strings(json.getAsJsonObject("showNames")))
        icon(json.getAsJsonObject("icon"))?.let { builder.setIcon(it) }
        return builder.build()
    }

    fun navigationItems(request: BasicRequest): GetNavigationItemsResponse {
        siteError(request)?.let { return GetNavigationItemsResponse.newBuilder().setError(it).build() }
        val builder = GetNavigationItemsResponse.newBuilder()
            .putAllDefaultPageQueryParameters(strings(site.defaultPageQueryParameters))
        site.navigationItems.forEach { builder.addData(navigationItem(it.asJsonObject)) }
        site.davidWebAccesses.forEach {
            val access = it.asJsonObject
            builder.addDavidWebAccesses(DavidWebAccess.newBuilder().setDavidSiteId(access["davidSiteId"].asString).setEndpoint(access["endpoint"].asString))
        }
        return builder.build()
    }

    fun pages(request: BasicRequest): GetPagesResponse {
        siteError(request)?.let { return GetPagesResponse.newBuilder().setError(it).build() }
        return GetPagesResponse.newBuilder().addAllData(site.pages.map { page(it.asJsonObject) }).build()
    }

    fun page(request: BasicRequest): GetPageResponse {
        siteError(request)?.let { return GetPageResponse.newBuilder().setError(it).build() }
        val json = site.pages.map { it.asJsonObject }.firstOrNull { it["id"].asInt == request.id }
            ?: return GetPageResponse.newBuilder().setError(error(404, "Unknown page ${request.id}", "id=${request.id}")).build()
        return GetPageResponse.newBuilder().setData(page(json)).build()
    }

    private fun designImage(json: JsonObject?): DesignImage? = json?.let {
        DesignImage.newBuilder().setUrl(it["url"]?.asString ?: "").setWidth(it["width"]?.asInt ?: 0)
            .setHeight(it["height"]?.asInt ?: 0).setEtag(it["etag"]?.asString ?: "").build()
    }

    private fun siteSettings(): SiteSettings {
        val design = site.settings.getAsJsonObject("design")
        val builder = SiteDesign.newBuilder()
        designImage(design?.getAsJsonObject("logoImage"))?.let { builder.setLogoImage(it) }
        designImage(design?.getAsJsonObject("splashImage"))?.let { builder.setSplashImage(it) }
        designImage(design?.getAsJsonObject("headerBackgroundImage"))?.let { builder.setHeaderBackgroundImage(it) }
        return SiteSettings.newBuilder().setSiteId(site.siteId).setDesign(builder).build()
    }

    fun settings(request: BasicRequest): GetSettingsResponse {
        siteError(request)?.let { return GetSettingsResponse.newBuilder().setError(it).build() }
        return GetSettingsResponse.newBuilder().setData(siteSettings()).build()
    }

    fun multipleSettings(request: GetMultipleSettingsRequest): GetMultipleSettingsResponse {
        val builder = GetMultipleSettingsResponse.newBuilder()
        if (request.siteIdsList.contains(site.siteId)) builder.addData(siteSettings())
        return builder.build()
    }

    fun currentUser(authorization: String?): GetCurrentUserResponse {
        if (authorization.isNullOrEmpty() || !authorization.startsWith("Bearer ")) {
            return GetCurrentUserResponse.newBuilder().setError(error(401, "Not logged in", "GetCurrentUser")).build()
        }
        return GetCurrentUserResponse.newBuilder().setData(User.newBuilder().setLanguage(site.language)).build()
    }
}

/** The running stand-in; close() stops it. */
class SiteServerStandIn private constructor(
    private val frontSocket: SSLServerSocket,
    private val grpcServer: Server,
    private val httpServer: HttpServer,
    /** What the app posted to the HTTP API: its device token and push settings. */
    val received: SiteReceived,
) : AutoCloseable {

    val port: Int get() = frontSocket.localPort

    override fun close() {
        runCatching { frontSocket.close() }
        grpcServer.shutdownNow()
        httpServer.stop(0)
    }

    companion object {
        /** Host names answered with gRPC; all others get HTTP/1.1. */
        val GRPC_HOSTS = setOf("service-rpc.chayns.net", "service-rpc.example", "settings.example")
        private const val PASSWORD = "changeit"
        private val AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)
        private val AUTHORIZATION_CONTEXT = io.grpc.Context.key<String?>("authorization")

        /** Starts the stand-in for the data file on 127.0.0.1:port, with the key store beside it. */
        @JvmStatic
        fun start(dataFile: File, port: Int = 443, keyStore: File = File(dataFile.parentFile, "site-server.p12")): SiteServerStandIn {
            val site = SiteData.read(dataFile)
            val answers = SiteAnswers(site)
            val loopback = InetAddress.getLoopbackAddress()

            val grpcServer = OkHttpServerBuilder.forPort(InetSocketAddress(loopback, 0), InsecureServerCredentials.create())
                .addService(object : ChaynsSiteServiceGrpc.ChaynsSiteServiceImplBase() {
                    override fun getNavigationItems(request: BasicRequest, observer: StreamObserver<GetNavigationItemsResponse>) =
                        observer.answer(answers.navigationItems(request))
                })
                .addService(object : PageServiceGrpc.PageServiceImplBase() {
                    override fun getPage(request: BasicRequest, observer: StreamObserver<GetPageResponse>) = observer.answer(answers.page(request))
                    override fun getPages(request: BasicRequest, observer: StreamObserver<GetPagesResponse>) = observer.answer(answers.pages(request))
                })
                .addService(object : SiteSettingsServiceGrpc.SiteSettingsServiceImplBase() {
                    override fun getSettings(request: BasicRequest, observer: StreamObserver<GetSettingsResponse>) = observer.answer(answers.settings(request))
                    override fun getMultipleSettings(request: GetMultipleSettingsRequest, observer: StreamObserver<GetMultipleSettingsResponse>) =
                        observer.answer(answers.multipleSettings(request))
                    override fun getUacGroups(request: BasicRequest, observer: StreamObserver<GetUacGroupsResponse>) =
                        observer.answer(GetUacGroupsResponse.getDefaultInstance())
                    override fun resolveIds(request: ResolveIdsRequest, observer: StreamObserver<ResolveIdsResponse>) =
                        observer.answer(ResolveIdsResponse.getDefaultInstance())
                })
                .addService(object : UserServiceGrpc.UserServiceImplBase() {
                    override fun getCurrentUser(request: Empty, observer: StreamObserver<GetCurrentUserResponse>) =
                        observer.answer(answers.currentUser(AUTHORIZATION_CONTEXT.get()))
                })
                .intercept(object : ServerInterceptor {
                    override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>): ServerCall.Listener<ReqT> =
                        Contexts.interceptCall(io.grpc.Context.current().withValue(AUTHORIZATION_CONTEXT, headers.get(AUTHORIZATION)), call, headers, next)
                })
                .build()
                .start()

            val received = SiteReceived()
            val httpServer = HttpServer.create(InetSocketAddress(loopback, 0), 0)
            httpServer.createContext("/") { exchange -> exchange.use { SiteHttp(site, received).handle(it) } }
            httpServer.executor = Executors.newCachedThreadPool()
            httpServer.start()

            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val front = tls.serverSocketFactory.createServerSocket(port, 50, loopback) as SSLServerSocket
            val grpcPort = (grpcServer.listenSockets.first() as InetSocketAddress).port
            val httpPort = httpServer.address.port

            thread(name = "SiteServerStandIn-accept", isDaemon = true) {
                while (!front.isClosed) {
                    val client = runCatching { front.accept() as SSLSocket }.getOrNull() ?: break
                    thread(name = "SiteServerStandIn-conn", isDaemon = true) { forward(client, grpcPort, httpPort) }
                }
            }
            return SiteServerStandIn(front, grpcServer, httpServer, received)
        }

        private fun <T> StreamObserver<T>.answer(value: T) {
            onNext(value)
            onCompleted()
        }

        private fun serverName(socket: SSLSocket): String? =
            ((socket.handshakeSession ?: socket.session) as? ExtendedSSLSession)?.requestedServerNames
                ?.filterIsInstance<SNIHostName>()?.firstOrNull()?.asciiName

        private fun forward(client: SSLSocket, grpcPort: Int, httpPort: Int) {
            try {
                client.setHandshakeApplicationProtocolSelector { socket, offered ->
                    when {
                        serverName(socket) in GRPC_HOSTS && "h2" in offered -> "h2"
                        "http/1.1" in offered -> "http/1.1"
                        else -> ""
                    }
                }
                client.startHandshake()
                val backendPort = if (client.applicationProtocol == "h2") grpcPort else httpPort
                val backend = Socket(InetAddress.getLoopbackAddress(), backendPort)
                thread(isDaemon = true) { pump(backend.getInputStream(), client.outputStream, client, backend) }
                pump(client.inputStream, backend.getOutputStream(), client, backend)
            } catch (e: Exception) {
                runCatching { client.close() }
            }
        }

        private fun pump(input: InputStream, output: OutputStream, a: Socket, b: Socket) {
            val buffer = ByteArray(16 * 1024)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    output.flush()
                }
            } catch (_: Exception) {
            } finally {
                runCatching { a.close() }
                runCatching { b.close() }
            }
        }
    }
}

/** The HTTP side: the API's tapp endpoints and the site's pages. */
private class SiteHttp(private val site: SiteData, private val received: SiteReceived) {
    private val gson = Gson()

    fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: ""
        val path = exchange.requestURI.path.trimEnd('/')
        if (host == "site.example") {
            val identifier = path.trimStart('/')
            val item = findItem(site.navigationItems, identifier)
            if (item == null) send(exchange, 404, "text/html", "<html><body>Not found</body></html>")
            else send(exchange, 200, "text/html", "<html><head><title>${name(item)}</title></head><body><h1>${name(item)}</h1></body></html>")
            return
        }
        if (host == "webapi.vendor.example" && path == "/accountservice/v1.0/chayns/guardian") {
            guardians(exchange)
            return
        }
        if (host == "webapi.vendor.example" && path == "/WalletImport/v1.0/pkpass") {
            walletImport(exchange)
            return
        }
        if (host.endsWith(".backend.example") || host.endsWith(".vendor.example")) {
            lockBackend(exchange, path)
            return
        }
        if (host == "live.sharing-backend.example") {
            validateBikeBooking(exchange, path)
            return
        }
        // api.example: /v0.5/<locationId>/<endpoint>[/<id>]
        val parts = path.split('/').filter { it.isNotEmpty() }
        // api.example: /ChaynsCodeAdministration/v1.0/ChaynsCode/<code>, the code lookup of the scanner
        if (parts.size == 4 && parts[0] == "ChaynsCodeAdministration" && parts[2].equals("ChaynsCode", true)) {
            val code = site.chaynsCodes.firstOrNull { it.asJsonObject["code"]?.asString == parts[3] }
            if (code == null) sendJson(exchange, 404, JsonObject()) else sendJson(exchange, 200, code)
            return
        }
        if (parts == listOf("BeaconAdministration", "v1", "Beacon", "new")) return beaconAdministration(exchange)
        if (parts.size < 3 || parts[0] != "v0.5" || (site.locationId.isNotEmpty() && parts[1] != site.locationId)) {
            sendJson(exchange, 404, JsonObject().apply { addProperty("success", false) })
            return
        }
        when (parts[2].lowercase()) {
            "tapp" -> {
                val tapps = if (parts.size > 3) JsonArray().apply { site.tapps.filter { it.asJsonObject["id"]?.asString == parts[3] }.forEach { add(it) } } else site.tapps
                sendJson(exchange, 200, ok(tapps).apply { addProperty("timestamp", 1) })
            }
            "tappsuffix" -> sendJson(exchange, 200, ok(site.suffixes))
            "devicesettings" -> deviceSettings(exchange, parts.drop(3))
            "user" -> if (parts.getOrNull(3).equals("PushSettings", true)) pushSettings(exchange) else sendJson(exchange, 200, ok(JsonArray()))
            else -> {
                if (exchange.requestMethod == "POST") received.posts.add(path to exchange.requestBody.reader().readText())
                sendJson(exchange, 200, ok(JsonArray()))
            }
        }
    }

    /** GET: the site's device settings (push types and categories); POST: the device token, or the device's push settings. */
    private fun deviceSettings(exchange: HttpExchange, rest: List<String>) {
        if (exchange.requestMethod != "POST") return sendJson(exchange, 200, ok(site.deviceSettings))
        val body = JsonParser.parseString(exchange.requestBody.reader().readText())
        if (rest.firstOrNull().equals("PushSettings", true)) received.pushSettings = body.asJsonArray
        else received.deviceTokens.add(body.asJsonObject)
        sendJson(exchange, 200, ok(JsonObject()))
    }

    /** The person's push settings: kept as posted, answered as kept. */
    private fun pushSettings(exchange: HttpExchange) {
        if (exchange.requestMethod == "POST") {
            if (exchange.requestHeaders.getFirst("Authorization").isNullOrEmpty()) return sendJson(exchange, 401, JsonObject())
            received.pushSettings = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonArray
        }
        sendJson(exchange, 200, ok(received.pushSettings ?: JsonArray()))
    }

    /** The account service's list of the persons the parent guards (204 for none, 401 without a token). */
    private fun guardians(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return sendJson(exchange, 401, JsonObject())
        val parent = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("parent=") }?.substringAfter('=')
        val guarded = parent?.let { site.guardians.getAsJsonArray(it) }
        if (guarded == null || guarded.size() == 0) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        sendJson(exchange, 200, guarded)
    }

    /** A shared pass for the wallet: a form with its "Wallet" file, kept in the posts (401 without a token, 400 without the file). */
    private fun walletImport(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return sendJson(exchange, 401, JsonObject())
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        if (!body.contains("name=\"Wallet\"")) return sendJson(exchange, 400, JsonObject())
        received.posts.add(exchange.requestURI.path to body)
        sendJson(exchange, 200, ok(JsonObject()))
    }

    private fun ok(data: JsonElement) = JsonObject().apply {
        addProperty("success", true)
        add("data", data)
    }

    private fun findItem(items: JsonArray, identifier: String): JsonObject? {
        for (element in items) {
            val item = element.asJsonObject
            if (item["identifier"]?.asString == identifier) return item
            item.getAsJsonArray("children")?.let { children -> findItem(children, identifier)?.let { return it } }
        }
        return null
    }

    private fun name(item: JsonObject): String =
        item.getAsJsonObject("showNames")?.let { names -> (names[site.language] ?: names.entrySet().firstOrNull()?.value)?.asString } ?: ""

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonElement) = send(exchange, status, "application/json", gson.toJson(body))

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The remote lock backend (.../RemoteLockBackend/v1.0/lock) over the site's locks: POST
     * id/<id>/open or name/<name>/open hands out a lock's keys (and a new unlock key with
     * setUnlockKey=true), GET id/<id> looks a lock up, POST create adds a lock with new keys,
     * PATCH id/<id> (also as POST with X-HTTP-Method-Override) stores the fields sent. No bearer token: 401; unknown lock: 404.
     */
    private fun lockBackend(exchange: HttpExchange, path: String) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank() || token == "null") return sendJson(exchange, 401, JsonObject())
        val parts = path.substringAfter("/RemoteLockBackend/v1.0/lock", "").split('/').filter { it.isNotEmpty() }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = exchange.requestURI.query ?: ""
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        fun digits(n: Int) = (1..n).map { "0123456789".random() }.joinToString("")
        fun keys(lock: JsonObject) = JsonObject().apply { listOf("lockId", "unlockKey", "authKey").forEach { add(it, lock[it]) } }
        synchronized(site.locks) {
            val locks = site.locks.map { it.asJsonObject }
            fun find(by: String, value: String) = locks.firstOrNull { it[if (by == "id") "lockId" else "lockName"]?.asString.equals(value, ignoreCase = by == "id") }
            when {
                parts.size == 3 && parts[2] == "open" && method == "POST" -> {
                    val lock = find(parts[0], parts[1]) ?: return sendJson(exchange, 404, JsonObject())
                    val answer = keys(lock).apply { add("deviceType", lock["deviceType"]); add("bookingEndTimestamp", lock["bookingEndTimestamp"]) }
                    if ("setUnlockKey=true" in query) answer.addProperty("newUnlockKey", digits(6))
                    sendJson(exchange, 200, answer)
                }
                parts.size == 2 && parts[0] == "id" && method == "GET" ->
                    sendJson(exchange, find("id", parts[1])?.let { 200 } ?: 404, find("id", parts[1])?.let { keys(it) } ?: JsonObject())
                parts.size == 2 && parts[0] == "id" && method == "PATCH" -> {
                    val lock = find("id", parts[1]) ?: return sendJson(exchange, 404, JsonObject())
                    JsonParser.parseString(body).asJsonObject.entrySet().forEach { (key, value) -> lock.add(key.replaceFirstChar { it.lowercase() }, value) }
                    sendJson(exchange, 200, JsonObject())
                }
                parts == listOf("create") && method == "POST" -> {
                    val request = JsonParser.parseString(body).asJsonObject
                    val lockId = request["LockId"]?.asString ?: return sendJson(exchange, 400, JsonObject())
                    if (find("id", lockId) != null) return sendJson(exchange, 409, JsonObject())
                    val lock = JsonObject().apply {
                        request.entrySet().forEach { (key, value) -> add(key.replaceFirstChar { it.lowercase() }, value) }
                        addProperty("unlockKey", digits(6))
                        addProperty("authKey", (1..24).map { "0123456789ABCDEF".random() }.joinToString(""))
                    }
                    site.locks.add(lock)
                    sendJson(exchange, 200, keys(lock))
                }
                else -> sendJson(exchange, 404, JsonObject())
            }
        }
    }

    /** The sharing backend's booking check: /eSharingBackend/v2.0/booking/validate/id/<bikeId>, answered with the bike's key for a bearer. */
    private fun validateBikeBooking(exchange: HttpExchange, path: String) {
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        if (authorization.isNullOrEmpty() || !authorization.startsWith("Bearer ") || authorization.length <= 7) {
            send(exchange, 401, "text/plain", "unauthorized")
            return
        }
        val prefix = "/eSharingBackend/v2.0/booking/validate/id/"
        val bikeId = if (path.startsWith(prefix)) path.removePrefix(prefix) else null
        val bike = site.bikes.map { it.asJsonObject }.firstOrNull { it["bikeId"]?.asString == bikeId }
        if (bike == null) {
            send(exchange, 404, "text/plain", "no booking for this bike")
            return
        }
        sendJson(exchange, 200, JsonObject().apply {
            addProperty("bikeType", bike["bikeType"].asInt)
            addProperty("bikeKey", bike["bikeKey"].asString)
            addProperty("bikeUserKeyId", bike["bikeUserKeyId"].asInt)
            addProperty("bookingEndTimestamp", System.currentTimeMillis() / 1000 + 3600)
        })
    }

    /**
     * The beacon administration (POST .../Beacon/new): a beacon (macAddress, trackingId, beaconType,
     * code) is created with the site's major id (its location id, 16 bits) and the next free minor
     * id under it. No bearer token: 401; no mac: 400; a mac created before: 409.
     */
    private fun beaconAdministration(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank() || token == "null") return sendJson(exchange, 401, JsonObject())
        if (exchange.requestMethod != "POST") return sendJson(exchange, 404, JsonObject())
        val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val mac = request["macAddress"]?.takeIf { !it.isJsonNull }?.asString ?: return sendJson(exchange, 400, JsonObject())
        synchronized(site.beacons) {
            val beacons = site.beacons.map { it.asJsonObject }
            if (beacons.any { it["macAddress"]?.asString.equals(mac, ignoreCase = true) }) return sendJson(exchange, 409, JsonObject())
            val majorId = (site.locationId.toIntOrNull() ?: 0) and 0xffff
            val beacon = request.deepCopy().apply {
                addProperty("majorId", majorId)
                addProperty("minorId", (beacons.filter { it["majorId"]?.asInt == majorId }.maxOfOrNull { it["minorId"].asInt } ?: 0) + 1)
            }
            site.beacons.add(beacon)
            sendJson(exchange, 200, beacon)
        }
    }
}

/** The device tokens (DeviceTokenRequest bodies), the push settings and the other bodies (by path) the app posted, in memory. */
class SiteReceived {
    val posts: MutableList<Pair<String, String>> = java.util.concurrent.CopyOnWriteArrayList()
    val deviceTokens: MutableList<JsonObject> = java.util.concurrent.CopyOnWriteArrayList()
    @Volatile
    var pushSettings: JsonArray? = null
}

/** Runs the stand-in until the process ends: SiteServerStandInKt [data file] [port]. */
fun main(args: Array<String>) {
    val dataFile = File(args.getOrElse(0) { "stubs/siteserver/site.json" })
    val port = args.getOrNull(1)?.toInt() ?: 443
    val server = SiteServerStandIn.start(dataFile, port)
    println("Site server stand-in for ${dataFile.path} on 127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
