/*
 * Answers connection and device routes: a token is authorized only when it equals the pairing
 * code, the config gives this host's name and the server port, and volume levels and media keys go
 * straight to SystemAudio.
 */
package unnamed

import java.net.InetAddress

/** Pairs a caller by the code printed at start, and tells it where it is connected. */
class InitConnectionHandler(private val pairingCode: String, private val port: Int) {
    fun handle(input: WaitAuthInput): WaitAuthResponse = WaitAuthResponse(input.token == pairingCode)

    fun handle(input: ServerConfigInput): ServerConfigResponse =
            ServerConfigResponse(InetAddress.getLocalHost().hostName, port)
}

/** Works the operating system's volume and media keys. */
class DeviceLatencyService {
    fun changeOsVolume(level: Int) {
        SystemAudio.volume = level
    }

    fun handle(input: MediaKeyInput): MediaKeyResponse {
        SystemAudio.press(input.key)
        return MediaKeyResponse
    }
}
