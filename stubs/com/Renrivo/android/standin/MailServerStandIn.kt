/*
 * Stand-in for the mail (David) server, which can't be had here: the endpoint the site names in its
 * davidWebAccesses (https://mail.example/, stubs/siteserver/site.json). It listens on 127.0.0.9
 * (-Dmail.standin.address to move it) over HTTPS and answers from its data file
 * (stubs/siteserver/mails.json, the mails of one person), kept in memory:
 *   POST /v1.0/graph                         the query's email(id: "...") with the asked fields,
 *                                            or its isRead under an alias ("result: email(...)")
 *   PATCH /v1.0/me/Mails/<id>                {"isRead":...}: marks the mail read or unread
 *   POST /v1.0/<personId>/Mails/<id>/Move    {"destinationId":...}: moves it to that folder
 *   POST /v1.0/<personId>/Comments/Mail/<id> {"message":...,"commentType":...}: adds a comment
 *   POST /v1.0/Attachment                    a file (multipart, with its ContentId): keeps its name, gives its id
 *   POST /v1.0/<personId>/Mails/SendMail     a mail as JSON: keeps it as a draft, gives its id
 * Every request needs the person's bearer web token; other persons' mails are not found.
 * The app reaches it unchanged through the shared hosts file and trust store (see StandInKeys).
 */
package com.Renrivo.android.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress

class MailServerStandIn(
    dataFile: File = File("stubs/siteserver/mails.json"),
    private val dir: File = dataFile.parentFile,
    private val port: Int = 443,
) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    val personId: String = data["personId"].asString

    /** The mails by id, as they are now. */
    val mails: Map<String, JsonObject> = data.getAsJsonArray("mails").map { it.asJsonObject }.associateBy { it["id"].asString }

    /** The names of the uploaded attachments and the saved drafts, in the order they came. */
    val attachments: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val drafts: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())

    val address: InetAddress = InetAddress.getByName(System.getProperty("mail.standin.address") ?: "127.0.0.9")
    private var server: HttpsServer? = null

    fun start(): MailServerStandIn {
        server = StandInKeys.httpsServer(dir, ALIAS, HOSTS, address, port, ::answer)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        if (StandInKeys.personOf(exchange) != personId) return StandInKeys.send(exchange, 401, "{\"error\":\"unauthorized\"}")
        val path = exchange.requestURI.path.trim('/').split("/")
        val raw = exchange.requestBody.readBytes()
        val body = raw.takeIf { it.isNotEmpty() }?.let { runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrNull() }
        val method = exchange.requestMethod
        if (path.size < 2 || path[0] != "v1.0") return StandInKeys.send(exchange, 404, "{}")
        if (path[1] == "graph" && method == "POST") return StandInKeys.send(exchange, 200, graph(body?.get("query")?.asString ?: ""))
        if (path[1] == "Attachment" && method == "POST") {
            val name = Regex("filename=\"([^\"]*)\"").find(String(raw, Charsets.ISO_8859_1))?.groupValues?.get(1)
                ?: return StandInKeys.send(exchange, 400, "{}")
            attachments.add(name)
            return StandInKeys.send(exchange, 200, "{\"id\":\"att-${attachments.size}\"}")
        }
        if (path.drop(1) == listOf(personId, "Mails", "SendMail") && method == "POST") {
            drafts.add(body ?: return StandInKeys.send(exchange, 400, "{\"error\":\"no JSON mail\"}"))
            return StandInKeys.send(exchange, 200, "{\"id\":\"draft-${drafts.size}\"}")
        }

        val owner = path[1]
        if (owner != "me" && owner != personId) return StandInKeys.send(exchange, 404, "{}")
        val rest = path.drop(2)
        val mail = when {
            rest.size >= 2 && rest[0] == "Mails" -> mails[rest[1]]
            rest.size == 3 && rest[0] == "Comments" && rest[1] == "Mail" -> mails[rest[2]]
            else -> null
        } ?: return StandInKeys.send(exchange, 404, "{\"error\":\"no such mail\"}")
        when {
            rest.size == 2 && method == "PATCH" -> synchronized(mail) { mail.addProperty("isRead", body!!["isRead"].asBoolean) }
            rest.size == 3 && rest[2] == "Move" && method == "POST" -> synchronized(mail) { mail.addProperty("folderId", body!!["destinationId"].asString) }
            rest[0] == "Comments" && method == "POST" -> synchronized(mail) {
                val comments = mail.getAsJsonArray("comments") ?: JsonArray().also { mail.add("comments", it) }
                comments.add(body!!)
                mail.addProperty("hasComments", true)
            }
            else -> return StandInKeys.send(exchange, 405, "{}")
        }
        StandInKeys.send(exchange, 200, mail.toString())
    }

    /** Answers the query's one email(id: "...") selection: under its alias, with the fields it names. */
    private fun graph(query: String): String {
        val match = Regex("""(?:(\w+)\s*:\s*)?email\s*\(\s*id\s*:\s*"((?:[^"\\]|\\.)*)"\s*\)\s*\{(.*)}""", RegexOption.DOT_MATCHES_ALL).find(query)
            ?: return JsonObject().apply { add("errors", JsonArray().apply { add("no email selection") }) }.toString()
        val alias = match.groupValues[1].ifEmpty { "email" }
        val id = match.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
        val mail = mails[id]
        val answer = mail?.let { select(it, match.groupValues[3]) }
        return JsonObject().apply { add("data", JsonObject().apply { add(alias, answer) }) }.toString()
    }

    /** The fields of [mail] a selection set names, nested ones ("from { name email }") included. */
    private fun select(mail: JsonObject, selection: String): JsonObject {
        val result = JsonObject()
        Regex("""(\w+)\s*(\{[^}]*})?""").findAll(selection.substringBeforeLast('}')).forEach { field ->
            val name = field.groupValues[1]
            val value = mail[name]
            val nested = field.groupValues[2]
            result.add(name, if (nested.isNotEmpty() && value != null && value.isJsonObject) select(value.asJsonObject, nested.trim('{', '}')) else value)
        }
        return result
    }

    companion object {
        val HOSTS = listOf("mail.example")
        private const val ALIAS = "mail-server"

        /** Runs the stand-in until the process is stopped: MailServerStandIn [data file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = MailServerStandIn(File(args.firstOrNull() ?: "stubs/siteserver/mails.json")).start()
            println("mail stand-in on https://${standIn.address.hostAddress}:443 for ${HOSTS.joinToString()}")
        }
    }
}
