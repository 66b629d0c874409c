// Stand-in for the display server's screen-share signalling socket, on loopback: it checks each
// connection's auth message, says ready, answers the offer with a send-only section for each of
// its media sections, records the states the player reports, and can end a session or close its socket.
package displayserver

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class SignallingServer(private val deviceToken: String, private val frameSize: String = "1920-1080") : AutoCloseable {
    private val server = MockWebServer()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val states = ConcurrentHashMap<String, MutableList<String>>()
    private val path = Regex("/api/devices/[^/]+/screen-share/ws")

    init {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (path.matches(request.path)) MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setResponseCode(404)
        })
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The server URL a device is provisioned with. */
    val url: String get() = server.url("/").toString()

    /** The states a session reported, in order. */
    fun statesOf(sessionId: String): List<String> = states[sessionId].orEmpty().toList()

    fun end(sessionId: String, reason: String) {
        sockets[sessionId]?.send(JSONObject().put("type", "ended").put("reason", reason).toString())
    }

    /** Closes a session's socket without an "ended" message. */
    fun closeSocket(sessionId: String, code: Int, reason: String) {
        sockets[sessionId]?.close(code, reason)
    }

    override fun close() {
        sockets.values.forEach { it.close(1001, "server closing") }
        server.shutdown()
    }

    private inner class Session : WebSocketListener() {
        private var sessionId: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val id = sessionId
            if (id == null) {
                if (message.optString("type") != "auth" || message.optString("device_token") != deviceToken ||
                    message.optString("session_id").isEmpty()
                ) {
                    webSocket.close(4001, "unauthorized")
                    return
                }
                sessionId = message.getString("session_id").also { sockets[it] = webSocket }
                webSocket.send(JSONObject().put("type", "ready").toString())
                return
            }
            when (message.optString("type")) {
                "webrtc/offer" -> {
                    webSocket.send(JSONObject().put("type", "webrtc/answer").put("value", answer(message.getString("value"))).toString())
                    webSocket.send(JSONObject().put("type", "webrtc/candidate").put("mid", "0").put("mline", 0)
                        .put("value", "candidate:2 1 udp 2122260223 127.0.0.1 9 typ host").toString())
                }
                "state" -> states.getOrPut(id) { CopyOnWriteArrayList() }.add(message.getString("value"))
            }
        }
    }

    private fun answer(offer: String): String {
        val answer = StringBuilder("v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        Regex("(?m)^m=(\\w+) \\S+ \\S+ (\\d+)").findAll(offer).forEachIndexed { i, m ->
            val (kind, payload) = m.destructured
            answer.append("m=$kind 9 UDP/TLS/RTP/SAVPF $payload\r\na=mid:$i\r\na=sendonly\r\n")
            if (kind == "video") answer.append("a=framesize:$payload $frameSize\r\n")
        }
        return answer.toString()
    }
}
