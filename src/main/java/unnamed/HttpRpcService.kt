/*
 * Runs the program as a loopback HTTP server: start builds the services and a RequestRouter, and
 * serve installs one handler for all paths, then starts. Each exchange takes its path without the
 * leading slash as the route and its trimmed body as data. It blocks its pool thread until the
 * suspend router returns, then answers 200 with the reply's text or 500 with an exception's
 * message.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * Serves the router over HTTP on the loopback address: `POST /<route>` with the Base64 text of the
 * protobuf input answers 200 with the Base64 text of the reply, or 500 with the exception's message.
 */
class HttpRpcService(port: Int, val idSource: IdSource = IdSource()) {
    /**
     * Backlog 0 leaves the queue length to the system, and port 0 binds any free port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /**
     * Read from the bound address, so after port 0 it gives the real port.
     */
    val port: Int get() = server.address.port

    fun serve(router: RequestRouter, pairingCode: String) {
        server.createContext("/") { exchange ->
            val (status, text) = try {
                val body = exchange.requestBody.readBytes().decodeToString().trim()
                val request = ResponseSink(exchange.requestURI.path.removePrefix("/"), body)
                200 to runBlocking { router.invoke(RouterSession(), request) }.toString()
            } catch (e: Exception) {
                500 to e.message.orEmpty()
            }
            val bytes = text.encodeToByteArray()
            // An empty text sends length 0, which HttpServer takes as a chunked body rather than
            // no body.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Each exchange runs on its own thread, so a request that waits does not hold up the others.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        println("Serving on port $port, pairing code $pairingCode")
    }

    fun stop() = server.stop(0)
}

/** Creates the services, joins them into the router and serves it on [port]. */
fun start(port: Int, pairingCode: String): HttpRpcService {
    val http = HttpRpcService(port)
    val sessions = SessionsHandler()
    val services = ServiceRegistry(
            http, InitConnectionHandler(pairingCode, http.port), sessions, SenderSessionHandler(sessions),
            ReceiverSessionHandler(sessions), DeviceLatencyService())
    http.serve(RequestRouter(ServiceDispatcher(http.idSource), ProtoCodec(), services), pairingCode)
    return http
}

fun main(args: Array<String>) {
    // The pairing code is six digits with leading zeros, so 42 prints as 000042; a non-numeric
    // port argument throws here.
    start(args.firstOrNull()?.toInt() ?: 8080, "%06d".format(SecureRandom().nextInt(1_000_000)))
}
