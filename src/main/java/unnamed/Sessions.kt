/*
 * Keeps sessions in a concurrent in-memory map shared by the three handlers. A session gets a
 * random UUID, then later calls mark it sender or receiver, rename it, enable it or move it to a
 * device. Each of those calls looks the session up and throws IllegalArgumentException for an
 * unknown id. Stopping removes it and completes its stopped deferred, which resumes callers
 * suspended on it. Fields are volatile because each exchange runs on its own thread.
 */
package unnamed

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

enum class SessionKind { SENDER, RECEIVER }

class Session(val id: String, val owner: SessionOwner) {
    @Volatile var name = ""
    @Volatile var isEnabled = true
    @Volatile var audioDeviceId = "default"
    /**
     * Null until marked; an unmarked session can neither send nor receive audio.
     */
    @Volatile var kind: SessionKind? = null
    val stopped = CompletableDeferred<Unit>()
}

/** Keeps the running sessions in memory; every sessions.*, sender.* and receiver.* route acts on them. */
class SessionsHandler {
    private val running = ConcurrentHashMap<String, Session>()

    /**
     * A live view: iteration sees concurrent changes and never throws
     * ConcurrentModificationException.
     */
    val sessions: Collection<Session> get() = running.values

    /** The running session [id], of [owner] where one is given. */
    fun session(id: String, owner: SessionOwner? = null): Session =
            running[id]?.takeIf { owner == null || it.owner == owner }
                    ?: throw IllegalArgumentException("Unknown session: $id")

    fun handle(owner: SessionOwner, input: SessionIdInput): SessionIdResponse {
        val session = Session(UUID.randomUUID().toString(), owner)
        running[session.id] = session
        return SessionIdResponse(session.id)
    }

    fun handle(owner: SessionOwner, input: UpdateNameInput): UpdateNameResponse {
        session(input.sessionId, owner).name = input.name
        return UpdateNameResponse(input.name)
    }

    fun handle(input: UpdateIsEnabledInput): UpdateIsEnabledResponse {
        session(input.sessionId).isEnabled = input.isEnabled
        return UpdateIsEnabledResponse(input.isEnabled)
    }

    fun handle(input: ChangeDeviceInput): ChangeDeviceResponse {
        session(input.sessionId).audioDeviceId = input.deviceId
        return ChangeDeviceResponse(input.deviceId)
    }

    /** Ends and forgets the session, releasing every request that awaits it. */
    fun handle(input: StopSessionInput): StopSessionResponse =
            StopSessionResponse(running.remove(input.sessionId)?.stopped?.complete(Unit) != null)

    /** Suspends until the session is stopped. */
    suspend fun handle(input: AuthRequest): AuthResponse {
        // A session already stopped is gone from the map, so this throws Unknown session. A
        // session stopped while a caller waits here resumes that caller, because the deferred
        // outlives its removal from the map.
        session(input.sessionId).stopped.await()
        return AuthResponse(input.sessionId)
    }
}

class SenderSessionHandler(private val sessions: SessionsHandler) {
    fun handle(input: CreateSenderSessionInput): CreateSenderSessionResponse {
        sessions.session(input.sessionId).kind = SessionKind.SENDER
        return CreateSenderSessionResponse(input.sessionId)
    }

    /** Plays the audio on the device of every enabled receiver; the reply counts them. */
    fun handle(input: SendAudioInput): SendAudioResponse {
        require(sessions.session(input.sessionId).kind == SessionKind.SENDER) {
            "Session ${input.sessionId} is not a sender"
        }
        // Disabled and unmarked sessions are skipped, and the sender is never among the receivers.
        // With receiver A enabled and B disabled, audio plays once, on A's device, and the reply
        // is 1.
        val receivers = sessions.sessions.filter { it.kind == SessionKind.RECEIVER && it.isEnabled }
        receivers.forEach { SystemAudio.play(it.audioDeviceId, input.audio) }
        return SendAudioResponse(receivers.size)
    }
}

class ReceiverSessionHandler(private val sessions: SessionsHandler) {
    fun handle(input: ReceiverSessionInput): ReceiverSessionResponse {
        // Marking overwrites the kind, so a sender marked here becomes a receiver.
        sessions.session(input.sessionId).kind = SessionKind.RECEIVER
        return ReceiverSessionResponse(input.sessionId)
    }
}
