/*
 * Supplies the small parts a request passes through. The request holds its route and Base64 data,
 * Base64Decoder and RequestDataReader turn that data into bytes, and ProtoCodec turns bytes into
 * messages and back. ByteArrayResponseSink turns reply bytes into Base64 text, and IdSource counts
 * requests for ServiceDispatcher. The marker objects have no members, and ServiceRegistry only
 * holds the services.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.protobuf.ProtoBuf

/** The incoming request: its route name and [data], the Base64 text of its protobuf input. */
class ResponseSink(val route: String, val data: String)

/** What the router is handed with each request; each exchange gets a fresh one. */
class RouterSession

/**
 * With one entry, two owners always match, so an owner check can only fail on a missing session.
 */
enum class SessionOwner { DEFAULT }

object RouteNameReader {
    fun read(request: ResponseSink): String = request.route
}

object Base64Decoder {
    /**
     * The basic decoder rejects whitespace and any character outside the alphabet, such as "%%%",
     * with IllegalArgumentException.
     */
    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}

object RequestDataReader {
    /** The request's input bytes: all of them where [limit] is negative, else at most [limit]. */
    fun read(request: ResponseSink, limit: Int, codec: ProtoCodec): ByteArray {
        val bytes = Base64Decoder.decode(request.data)
        // For 10 decoded bytes, limit 4 gives the first 4, limit 20 gives all 10, and a negative
        // limit gives the decoded array itself.
        return if (limit < 0) bytes else bytes.copyOf(minOf(limit, bytes.size))
    }
}

@OptIn(ExperimentalSerializationApi::class)
class ProtoCodec {
    fun <T> decode(serializer: KSerializer<T>, bytes: ByteArray): T = ProtoBuf.decodeFromByteArray(serializer, bytes)

    fun <T> encode(serializer: KSerializer<T>, value: T): ByteArray = ProtoBuf.encodeToByteArray(serializer, value)
}

/** Collects the bytes of one reply; [result] gives them as Base64 text. */
class ByteArrayResponseSink {
    private val bytes = ByteArrayOutputStream()

    fun write(data: ByteArray) = bytes.write(data)

    fun result(): String = Base64.getEncoder().encodeToString(bytes.toByteArray())

    /**
     * Only empties the buffer, so the sink can take new writes after it.
     */
    fun close() = bytes.reset()
}

object ResponseWriter {
    fun write(sink: ByteArrayResponseSink, data: ByteArray) = sink.write(data)
}

object Clock {
    fun now(): Long = System.currentTimeMillis()
}

/** Numbers the requests: [currentId] is how many have been dispatched so far. */
class IdSource {
    private val count = AtomicLong()

    /**
     * Returns the count after adding one, so the first id is 1; AtomicLong keeps the count right
     * across pool threads.
     */
    fun next(): Long = count.incrementAndGet()

    fun currentId(): Long = count.get()
}

class ServiceDispatcher(private val ids: IdSource) {
    fun dispatch(marker: Any) {
        ids.next()
    }
}

object TestingExceptionRequest
object WaitAuthRequest
object ChangeAudioDeviceRequest
object UpdateIsEnabledRequest
object TestingIdRequest
object OpenSlPerformanceModeRequest
object ServerConfigRequest
object UpdateNameRequest
object TestingRequest
object CreateSenderSessionRequest
object CheckLatencyRequest
object ChangeOsVolumeRequest
object SendMediaKeyRequest
object SendAudioRequest
object StopSessionRequest
object GenerateSessionIdRequest
object CreateReceiverSessionRequest
object AwaitCancellationRequest

class ServiceRegistry(
        val testing: HttpRpcService,
        val initConnection: InitConnectionHandler,
        val sessions: SessionsHandler,
        val sender: SenderSessionHandler,
        val receiver: ReceiverSessionHandler,
        val device: DeviceLatencyService,
)
