// Stand-in for the clinic backend (not reachable here): a small HTTP server on 127.0.0.1 that keeps
// each call's status as it is posted, keyed by the session key, and answers status checks from it.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ClinicBackend(port: Int) {
    /** Each call's status, keyed by its session key. */
    val statuses = ConcurrentHashMap<String, Int>()
    /** How many status checks were asked. */
    val statusChecks = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/CallStatus") { exchange ->
            answer(exchange) { body ->
                statuses[body["sessionKey"].asString] = body["callStatus"].asInt
                JsonObject()
            }
        }
        server.createContext("/SessionStatus") { exchange ->
            statusChecks.incrementAndGet()
            answer(exchange) { body ->
                JsonObject().apply { statuses[body["sessionKey"].asString]?.let { addProperty("status", it) } }
            }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> JsonObject) {
        val reply = handle(JsonParser.parseReader(InputStreamReader(exchange.requestBody)).asJsonObject)
            .toString().toByteArray()
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    fun stop() = server.stop(0)
}
