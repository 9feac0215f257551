/*
 * Stand-in for the control-panel server that the player calls; not the real server. It is written
 * from the app's requests and the replies the app reads: HTTPS on port 443 of this machine (the
 * JDK's com.sun.net.httpserver, with the certificate link-resources.sh makes), state in memory. The
 * operator's side is typed on its console, one command a line (see command), or called in-process
 * by the tests. stubs/hosts points the app's host names here.
 */
package com.lanledex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ControlPanel(private val media: File, port: Int = 443) {
    private class Screen(val account: String) {
        var pairing = "pending"
        var on = true
        var schedulerId = 0
        var playlist = listOf<Pair<String, Int?>>()
    }

    private val passwords = mutableMapOf<String, String>()
    private val accountIds = mutableMapOf<String, Int>()
    private val tokens = mutableMapOf<String, String>()
    private val screens = mutableMapOf<String, Screen>()
    private val creativeIds = mutableMapOf<String, Int>()
    private var startedLogs = 0
    /** One line per request answered: path, device code, event, playback log id and seconds where given. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress(port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub.p12")).use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/lanledex/api/") { exchange -> exchange.use { answerApi(it) } }
        server.createContext("/media/") { exchange -> exchange.use { answerMedia(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The operator's commands; answers what was done or what is wrong. */
    @Synchronized
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val screen = words.getOrNull(1)?.let { screens[it] }
        return when (words[0]) {
            "account" -> if (words.size != 3) "usage: account NAME PASSWORD" else {
                passwords[words[1]] = words[2]
                accountIds.getOrPut(words[1]) { accountIds.size + 1 }
                "account ${words[1]} ready"
            }
            "revoke" -> { tokens.values.removeAll { it == words.getOrNull(1) }; "tokens of ${words.getOrNull(1)} revoked" }
            "pair", "block", "on", "off", "content" -> when {
                screen == null -> "no screen ${words.getOrNull(1)}"
                words[0] == "pair" -> { screen.pairing = "paired"; "${words[1]} paired" }
                words[0] == "block" -> { screen.pairing = "blocked"; "${words[1]} blocked" }
                words[0] == "content" -> {
                    screen.playlist = words.drop(2).map { it.substringBefore(':') to it.substringAfter(':', "").toIntOrNull() }
                    screen.schedulerId++
                    "${words[1]} plays ${screen.playlist.map { it.first }}"
                }
                else -> { screen.on = words[0] == "on"; "${words[1]} ${words[0]}" }
            }
            else -> "commands: account NAME PASSWORD | pair CODE | block CODE | content CODE FILE[:SECONDS] ... | off CODE | on CODE | revoke NAME"
        }
    }

    private fun answerApi(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/lanledex/api/")
        val body = try { JSONObject(exchange.requestBody.reader().readText()) } catch (_: Exception) { JSONObject() }
        val line = listOf(path, body.optString("device_code"), body.optString("event"), body.optString("playback_log_id"), body.optString("played_seconds"))
            .filter { it.isNotEmpty() }.joinToString(" ")
        val (code, reply) = synchronized(this) {
            val account = tokens[exchange.requestHeaders.getFirst("X-API-Token").orEmpty()]
            if (path == "auth/login") 200 to login(body)
            else if (account == null) 401 to reply(false, "Invalid or revoked token")
            else 200 to answer(path, account, body)
        }
        log(line)
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun login(body: JSONObject): JSONObject {
        val name = body.optString("username")
        if (passwords[name] != body.optString("password")) return reply(false, "Invalid username or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = name
        return reply(true, "Login successful", JSONObject().put("account_id", accountIds[name].toString()).put("access_token", token))
    }

    private fun answer(path: String, account: String, body: JSONObject): JSONObject {
        val deviceCode = body.optString("device_code")
        val screen = screens[deviceCode]
        return when (path) {
            "device/register" -> when {
                screen == null -> { screens[deviceCode] = Screen(account); reply(true, "Registered", JSONObject().put("pairing_status", "pending")) }
                screen.account != account -> reply(false, "Device code already exists")
                else -> reply(true, "Registered", JSONObject().put("pairing_status", screen.pairing))
            }
            "player/sync" -> when {
                screen == null || screen.account != account -> reply(false, "Device not found")
                screen.pairing == "pending" -> reply(false, "Device not paired")
                screen.pairing == "blocked" -> reply(false, "Device blocked")
                else -> reply(true, "Synced", JSONObject()
                    .put("screen_status", if (screen.on) "on" else "off")
                    .put("action", if (screen.on) "play" else "stop")
                    .put("content", JSONArray(screen.playlist.map { (file, seconds) -> creative(file, seconds, screen.schedulerId) })))
            }
            "device/active-status" -> reply(screen != null, if (screen != null) "Active" else "Device not found")
            "player/playback-log" -> when (body.optString("event")) {
                "started" -> reply(true, "Logged", JSONObject().put("playback_log_id", ++startedLogs))
                else -> if (body.optInt("playback_log_id") in 1..startedLogs) reply(true, "Logged") else reply(false, "Unknown playback log")
            }
            else -> reply(false, "Unknown request")
        }
    }

    private fun creative(file: String, seconds: Int?, schedulerId: Int): JSONObject {
        val ext = file.substringAfterLast('.', "").lowercase()
        val type = when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> "imgs"
            "mp4", "m4v", "3gp", "webm", "mkv" -> "videos"
            "pdf" -> "pdfs"
            else -> ext
        }
        return JSONObject().put("url", "https://player-api.example/media/$file").put("type", type)
            .put("creative_id", creativeIds.getOrPut(file) { creativeIds.size + 1 }).put("scheduler_id", schedulerId)
            .apply { if (seconds != null) put("duration", seconds) }
    }

    private fun answerMedia(exchange: HttpExchange) {
        val file = File(media, File(exchange.requestURI.path).name)
        log("media ${file.name}")
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun log(line: String) {
        requests.add(line)
        println(line)
    }

    private fun reply(status: Boolean, message: String, data: JSONObject? = null): JSONObject =
        JSONObject().put("status", status).put("message", message).apply { if (data != null) put("data", data) }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}

/** Starts the stand-in with a media folder and reads the operator's commands from stdin. */
fun main(args: Array<String>) {
    val panel = ControlPanel(File(args.firstOrNull() ?: "."))
    println("Control-panel stand-in on https://player-service.example and https://player-api.example (port 443)")
    generateSequence(::readLine).forEach { if (it.isNotBlank()) println(panel.command(it)) }
    panel.stop()
}
