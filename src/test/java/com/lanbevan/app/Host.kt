package com.lanbevan.app

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.lanbevan.app.data.Prefs
import com.lanbevan.stubs.MinutesServer
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Test host: plays Android's part for the app under Robolectric — starts the services the app asked
 * for from the Intents it sent, runs the main looper, and puts the microphone stand-ins (a tone or
 * silence through ShadowAudioRecord, a pass-through AAC encoder through ShadowMediaCodec) and the
 * stubs/ minutes server in place.
 */
object Host {
    const val USER = "alice"
    const val PASS = "pw-1042"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in server on a free loopback port and points the app's server setting at it. */
    fun server(quota: Int = 49, minVersion: Int = 1): MinutesServer =
        MinutesServer(0, Files.createTempDirectory("minutes"), mapOf(USER to PASS), minVersion, quota).also {
            it.start()
            Prefs(app).server = it.baseUrl()
        }

    /**
     * The microphone: [tone] = a 440 Hz tone, else digital silence, paced at [speed] × real time.
     * The encoder turns each 1024-sample PCM block (2048 bytes) into one 64-byte "AAC" payload.
     */
    fun mic(tone: Boolean = true, speed: Int = 4) {
        var t = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size / 2 * 1000L / 44100 / speed)
                    for (i in 0 until size / 2) {
                        val v = if (tone) (8000 * sin(2 * Math.PI * 440 * t++ / 44100)).toInt() else 0
                        b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte()
                    }
                    return size and 1.inv()
                }
            }
        }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(2048, 2048) { inp, out ->
            val chunk = ByteArray(inp.remaining()).also { inp.get(it) }
            out.put(ByteBuffer.wrap(chunk, 0, minOf(64, chunk.size)))
        })
    }

    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    /** Delivers every Intent the app started a service with, the way Android would. */
    fun deliver() {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            val c = services[cls]?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(cls, i).create().also { services[cls] = it }
            c.withIntent(i).startCommand(0, 1)
        }
    }

    fun service(cls: Class<*>): Service? = services[cls]?.get()

    /**
     * Runs the main looper and delivers service starts until [done] holds (or fails after [ms]).
     * The virtual clock (SystemClock, delayed posts) advances with the real time that passes.
     */
    fun until(ms: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            deliver()
            if (done()) return
            check(now < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Destroys the services still around (call in @After). */
    fun reset() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }
}
