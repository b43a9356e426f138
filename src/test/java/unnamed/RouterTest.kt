/*
 * Tests every route end to end through one server started on a free loopback port with pairing
 * code 123456. Requests are Base64 protobuf bodies posted with the JDK HttpClient, and replies are
 * decoded the same way. The server lives for the whole class, so sessions, the request count and
 * SystemAudio's records carry over between tests. Each test therefore uses fresh session ids,
 * distinct device ids or only its own last effects.
 */
package unnamed

import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Every job through HTTP, against the program as start() joins it. */
@OptIn(ExperimentalSerializationApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RouterTest {
    private val http = start(0, "123456")
    private val client = HttpClient.newHttpClient()

    /**
     * PER_CLASS lets this non-static method run once after all tests and close the server.
     */
    @AfterAll
    fun stop() = http.stop()

    /**
     * Sends the body unchanged, so tests can post text that is not Base64, or nothing at all.
     */
    private fun send(route: String, body: String): HttpResponse<String> = client.send(
            HttpRequest.newBuilder(URI("http://localhost:${http.port}/$route"))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString())

    private inline fun <reified I> post(route: String, input: I) =
            send(route, Base64.getEncoder().encodeToString(ProtoBuf.encodeToByteArray(input)))

    /**
     * The body is the assertion message, so a failing status shows the server's exception text.
     */
    private inline fun <reified O> HttpResponse<String>.reply(): O {
        assertEquals(200, statusCode(), body())
        return ProtoBuf.decodeFromByteArray(Base64.getDecoder().decode(body()))
    }

    private fun assertFails(message: String, response: HttpResponse<String>) {
        assertEquals(500, response.statusCode())
        assertEquals(message, response.body())
    }

    private fun newSession() = post("sessions.generateSessionId", SessionIdInput()).reply<SessionIdResponse>().sessionId

    @Test
    fun waitAuthAcceptsOnlyThePairingCode() {
        assertTrue(post("init.waitAuth", WaitAuthInput("123456")).reply<WaitAuthResponse>().authorized)
        assertFalse(post("init.waitAuth", WaitAuthInput("654321")).reply<WaitAuthResponse>().authorized)
    }

    @Test
    fun serverConfigNamesHostAndPort() {
        val config = post("init.getServerConfig", ServerConfigInput()).reply<ServerConfigResponse>()
        // Computed the same way the service computes it, so the check holds on any machine.
        assertEquals(ServerConfigResponse(InetAddress.getLocalHost().hostName, http.port), config)
    }

    @Test
    fun checkLatencyIsStampedNow() {
        val before = System.currentTimeMillis()
        val millis = post("health.checkLatency", LatencyInput()).reply<LatencyResult>().time.millis
        // The stamp must lie between the two clock reads, so 1000 before and 1003 after accept any
        // value from 1000 to 1003.
        assertTrue(millis in before..System.currentTimeMillis())
    }

    @Test
    fun exceptionRouteFailsAfterDecoding() {
        assertFails("Simulated", post("testing.exception", CheckLatencyInput()))
        // This body is not Base64, so the request fails before the route runs and the message is
        // not the route's own.
        val malformed = send("testing.exception", "%%%")
        assertEquals(500, malformed.statusCode())
        assertNotEquals("Simulated", malformed.body())
    }

    @Test
    fun getIdCountsEveryRequest() {
        val first = post("testing.getId", ExceptionInput()).reply<ExceptionResult>().id.toLong()
        post("health.checkLatency", LatencyInput())
        // Every request advances the count: the first getId reads n, checkLatency makes it n+1,
        // and this getId makes it n+2.
        assertEquals(first + 2, post("testing.getId", ExceptionInput()).reply<ExceptionResult>().id.toLong())
    }

    @Test
    fun requestEchoesPayload() {
        assertEquals("hello", post("testing.request", CancellationInput("hello")).reply<CancellationResult>().payload)
    }

    /**
     * An empty body with an unknown route fails on the route name.
     */
    @Test
    fun unknownRouteIsNamed() = assertFails("Unknown route: no.such", send("no.such", ""))

    @Test
    fun sessionsAreGeneratedAndUpdated() {
        val id = newSession()
        assertNotEquals(id, newSession())
        assertEquals("Kitchen", post("sessions.updateName", UpdateNameInput(id, "Kitchen")).reply<UpdateNameResponse>().name)
        assertFalse(post("sessions.updateIsEnabled", UpdateIsEnabledInput(id, false)).reply<UpdateIsEnabledResponse>().isEnabled)
        assertEquals("usb", post("sessions.changeAudioDevice", ChangeDeviceInput(id, "usb")).reply<ChangeDeviceResponse>().deviceId)
    }

    @Test
    fun awaitCancellationAnswersWhenStopped() {
        val id = newSession()
        // Runs on another thread, since no reply comes until the session stops.
        val waiting = CompletableFuture.supplyAsync { post("sessions.awaitCancellation", AuthRequest(id)).reply<AuthResponse>() }
        // Gives the request time to arrive and suspend; isDone still being false shows it waits.
        Thread.sleep(500)
        assertFalse(waiting.isDone)
        assertTrue(post("sessions.stop", StopSessionInput(id)).reply<StopSessionResponse>().stopped)
        assertEquals(id, waiting.get(5, TimeUnit.SECONDS).sessionId)
        // The session is gone after the first stop, so a second stop reports false.
        assertFalse(post("sessions.stop", StopSessionInput(id)).reply<StopSessionResponse>().stopped)
    }

    @Test
    fun unknownSessionIsRefused() {
        assertFails("Unknown session: nobody", post("sessions.updateName", UpdateNameInput("nobody", "x")))
        assertFails("Unknown session: nobody", post("sender.createSenderSession", CreateSenderSessionInput("nobody")))
    }

    @Test
    fun audioGoesToEnabledReceivers() {
        // The reply of 1 holds only while no other test leaves an enabled receiver among the
        // shared sessions.
        val (sender, on, off) = List(3) { newSession() }
        assertEquals(sender, post("sender.createSenderSession", CreateSenderSessionInput(sender)).reply<CreateSenderSessionResponse>().sessionId)
        for (id in listOf(on, off)) {
            assertEquals(id, post("receiver.createReceiverSession", ReceiverSessionInput(id)).reply<ReceiverSessionResponse>().sessionId)
            // Device ids unique to each session keep bytesPlayed free of other tests' plays.
            post("sessions.changeAudioDevice", ChangeDeviceInput(id, "device-$id")).reply<ChangeDeviceResponse>()
        }
        post("sessions.updateIsEnabled", UpdateIsEnabledInput(off, false)).reply<UpdateIsEnabledResponse>()
        assertEquals(1, post("sender.sendAudio", SendAudioInput(sender, ByteArray(5))).reply<SendAudioResponse>().receivers)
        assertEquals(5L, SystemAudio.bytesPlayed["device-$on"])
        assertEquals(null, SystemAudio.bytesPlayed["device-$off"])
        // A receiver cannot send.
        assertFails("Session $on is not a sender", post("sender.sendAudio", SendAudioInput(on, ByteArray(1))))
    }

    @Test
    fun osVolumeIsSet() {
        post("device.changeOsVolume", OsVolumeInput(OsVolume(30))).reply<OsVolumeResponse>()
        // Two levels in turn, so the check sees the last one set rather than the first.
        post("device.changeOsVolume", OsVolumeInput(OsVolume(70))).reply<OsVolumeResponse>()
        assertEquals(70, SystemAudio.volume)
    }

    @Test
    fun mediaKeysArePressedInOrder() {
        post("device.sendMediaKey", MediaKeyInput(MediaKey.NEXT)).reply<MediaKeyResponse>()
        post("device.sendMediaKey", MediaKeyInput(MediaKey.PLAY_PAUSE)).reply<MediaKeyResponse>()
        // takeLast is needed because keysPressed keeps every key pressed so far in the run.
        assertEquals(listOf(MediaKey.NEXT, MediaKey.PLAY_PAUSE), SystemAudio.keysPressed.takeLast(2))
        // Built by hand rather than encoded from MediaKeyInput, so it can carry a key the enum
        // lacks; the request must fail with 500.
        val outOfRange = Base64.getEncoder().encodeToString(byteArrayOf(8, 7))
        assertEquals(500, send("device.sendMediaKey", outOfRange).statusCode())
    }

    @Test
    fun openSlIsNotSupported() {
        assertFalse(post("device.isOpenSlPerformanceModeSupported", OpenSlPerformanceModeInput()).reply<OpenSlPerformanceModeResult>().isSupported)
    }
}
