// Stand-in for the app's web backend (cardsync.example, snapsync.example, deck-sync.example), which
// can't be had here. A small HTTPS server on 127.0.0.1:443 that answers only what the app calls,
// from the players it holds and what it was sent. The sign-in service behind /u/app-token/ is not
// rebuilt: that page hands out the token of the player the run marked as signed in.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class BackendStub : Closeable {
    data class Player(
        val playerId: String,
        val playerName: String,
        val autoSyncEnabled: Boolean = true,
        val linked: Boolean = true,
        val premium: Boolean = false
    )

    /** One request as the stand-in took it: its path, the api key it carried and its fields. */
    data class Received(val path: String, val apiKey: String?, val fields: Map<String, String>)

    val players = ConcurrentHashMap<String, Player>()
    val received = CopyOnWriteArrayList<Received>()
    /** The api key that the sign-in stand-in gives out; null while nobody is signed in. */
    @Volatile var signedIn: String? = null

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        // Robolectric installs Conscrypt: the JDK's own TLS fails beside it.
        val tls = SSLContext.getInstance("TLS", "Conscrypt")
        tls.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            }
        }
        server.start()
    }

    fun received(path: String): List<Received> = received.filter { it.path == path }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields = parseQuery(exchange.requestURI.rawQuery) +
            if (contentType.startsWith("multipart/form-data")) parseMultipart(body, contentType)
            else parseQuery(String(body, Charsets.UTF_8))
        val apiKey = fields["apikey"] ?: fields["api_key"]
        val player = apiKey?.let { players[it] }
        received.add(Received(path, apiKey, fields))

        when (path) {
            "/api/snap/analytics/record_activity" -> json(exchange, 200, buildJsonObject { put("success", true) })
            "/u/app-token/" -> {
                val token = signedIn
                if (token == null) {
                    reply(exchange, 401, "text/html", "<html><body>Sign in first.</body></html>")
                } else {
                    exchange.responseHeaders.add("Location", "snapsync://app-token/?token=$token")
                    reply(exchange, 302, "text/html", "<html><body><a href=\"snapsync://app-token/?token=$token\">Back to the app</a></body></html>")
                }
            }
            "/api/players/profile-by-api-key/" -> json(exchange, if (player == null) 404 else 200, buildJsonObject {
                if (player == null) {
                    put("profile", null as String?)
                    put("error", "Unknown api key")
                } else {
                    putJsonObject("profile") {
                        put("playerId", player.playerId)
                        put("playerName", player.playerName)
                    }
                }
                put("autoSyncEnabled", player?.autoSyncEnabled ?: false)
                put("hasToken", player?.linked ?: false)
                put("hasPremium", player?.premium ?: false)
            })
            "/u/sync-player/" -> json(exchange, if (player == null) 404 else 200, buildJsonObject {
                put("success", player != null && player.linked)
            })
            "/u/api/api-set-auto-sync-active/",
            "/u/api-upload-game/", "/u/api-upload-data/", "/u/set-current-deck/" ->
                json(exchange, if (player == null) 403 else 200, buildJsonObject {
                    put("success", player != null)
                    if (player == null) put("error", "Unknown api key")
                })
            "/u/auto-sync-game-widget/" -> {
                val tracked = players.values.firstOrNull { it.playerId == fields["player_id"] }
                if (tracked == null) reply(exchange, 404, "text/html", "<html><body>No such player.</body></html>")
                else reply(exchange, 200, "text/html", "<html><body><h1>Tracker: ${tracked.playerName}</h1></body></html>")
            }
            else -> reply(exchange, 404, "text/plain", "Not found")
        }
    }

    private fun json(exchange: HttpExchange, status: Int, body: JsonObject) =
        reply(exchange, status, "application/json", body.toString())

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(query: String?): Map<String, String> =
        (query ?: "").split('&').filter { it.contains('=') }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    /** Each part's name and its content, as text. */
    private fun parseMultipart(body: ByteArray, contentType: String): Map<String, String> {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        // ISO-8859-1 keeps every byte as one char, so the parts can be cut as text.
        val text = String(body, Charsets.ISO_8859_1)
        return text.split(boundary).drop(1).filter { it.contains("\r\n\r\n") }.associate { part ->
            val (headers, content) = part.split("\r\n\r\n", limit = 2)
            val name = Regex("(?<!file)name=\"?([^\";\r\n]+)").find(headers)!!.groupValues[1]
            name to String(content.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }
}
