/*
 * Declares the protobuf messages that pass, Base64-encoded, between callers and the services, each
 * route's input paired with its reply. Every property has a default, so an empty input decodes to
 * all defaults. Without @ProtoNumber the field numbers follow declaration order from 1, so
 * reordering or inserting properties changes the wire format.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable class CheckLatencyInput
@Serializable class LatencyInput
@Serializable data class TimeValue(val millis: Long = 0)
@Serializable data class LatencyResult(val time: TimeValue = TimeValue())
@Serializable class ExceptionInput
@Serializable data class ExceptionResult(val id: String = "")
@Serializable data class CancellationInput(val payload: String = "")
@Serializable data class CancellationResult(val payload: String = "")

/**
 * The default empty token never matches a six-digit pairing code such as main makes.
 */
@Serializable data class WaitAuthInput(val token: String = "")
@Serializable data class WaitAuthResponse(val authorized: Boolean = false)
@Serializable class ServerConfigInput
@Serializable data class ServerConfigResponse(val name: String = "", val port: Int = 0)

@Serializable class SessionIdInput
@Serializable data class SessionIdResponse(val sessionId: String = "")
@Serializable data class UpdateNameInput(val sessionId: String = "", val name: String = "")
@Serializable data class UpdateNameResponse(val name: String = "")
@Serializable data class UpdateIsEnabledInput(val sessionId: String = "", val isEnabled: Boolean = false)
@Serializable data class UpdateIsEnabledResponse(val isEnabled: Boolean = false)
@Serializable data class ChangeDeviceInput(val sessionId: String = "", val deviceId: String = "")
@Serializable data class ChangeDeviceResponse(val deviceId: String = "")
@Serializable data class StopSessionInput(val sessionId: String = "")
@Serializable data class StopSessionResponse(val stopped: Boolean = false)
@Serializable data class AuthRequest(val sessionId: String = "")
@Serializable data class AuthResponse(val sessionId: String = "")

@Serializable data class CreateSenderSessionInput(val sessionId: String = "")
@Serializable data class CreateSenderSessionResponse(val sessionId: String = "")
@Serializable data class ReceiverSessionInput(val sessionId: String = "")
@Serializable data class ReceiverSessionResponse(val sessionId: String = "")
/**
 * Not a data class, so equality is by identity rather than by the audio bytes.
 */
@Serializable class SendAudioInput(val sessionId: String = "", val audio: ByteArray = ByteArray(0))
@Serializable data class SendAudioResponse(val receivers: Int = 0)

@Serializable data class OsVolume(val level: Int = 0)
@Serializable data class OsVolumeInput(val volume: OsVolume = OsVolume())
/**
 * An object has no fields, so this reply carries nothing and decodes to the single instance.
 */
@Serializable object OsVolumeResponse
/**
 * Serialized by ordinal (PLAY_PAUSE 0, NEXT 1, PREVIOUS 2), so reordering entries changes what
 * callers must send, and a number past 2 fails to decode.
 */
enum class MediaKey { PLAY_PAUSE, NEXT, PREVIOUS }
@Serializable data class MediaKeyInput(val key: MediaKey = MediaKey.PLAY_PAUSE)
@Serializable object MediaKeyResponse
@Serializable class OpenSlPerformanceModeInput
@Serializable data class OpenSlPerformanceModeResult(val isSupported: Boolean = false)
