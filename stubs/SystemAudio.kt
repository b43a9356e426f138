// Stand-in for the operating system's audio (output devices, volume, media keys), which these
// machines lack. It plays no sound: it keeps how many bytes each device was given, the last volume
// level and the keys pressed, and prints one line for each.
package unnamed

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SystemAudio {
    val bytesPlayed = ConcurrentHashMap<String, Long>()
    val keysPressed = CopyOnWriteArrayList<MediaKey>()
    @Volatile var volume = 0
        set(level) {
            field = level
            println("audio: volume set to $level")
        }

    fun play(deviceId: String, audio: ByteArray) {
        bytesPlayed.merge(deviceId, audio.size.toLong(), Long::plus)
        println("audio: ${audio.size} bytes played on $deviceId")
    }

    fun press(key: MediaKey) {
        keysPressed += key
        println("audio: media key $key pressed")
    }
}
