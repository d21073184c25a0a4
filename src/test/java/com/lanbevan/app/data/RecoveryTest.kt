/*
 * Simulates a process restart with two unfinished recordings, using App.onCreate. The session with
 * 50 frames should become a READY .m4a in the recordings dir, and the one with 3 frames should be
 * dropped from the Library. Both session directories should be gone afterwards. Host.until polls
 * because the recovery runs off the test thread.
 */
package com.lanbevan.app.data

import com.lanbevan.app.Host
import com.lanbevan.app.core.Adts
import com.lanbevan.app.core.Naming
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {

    /** 会话目录，audio.aac 里 [frames] 个 64 字节负载的 ADTS 帧（每帧 1024 样本）。 */
    private fun session(id: String, frames: Int): File {
        val dir = File(Storage.sessionsDir(Host.app), id).apply { mkdirs() }
        // One frame is HEADER + 64 bytes, and the same array is written again for each frame.
        val frame = ByteArray(Adts.HEADER + 64).also { Adts.header(64, 44100, 1, it) }
        File(dir, "audio.aac").outputStream().use { o -> repeat(frames) { o.write(frame) } }
        return dir
    }

    @Test fun appStartSavesInterruptedRecordingAndDropsEmptyOne() {
        val good = session("r1", 50)   // ≈1.16 s
        // Three frames are about 70 ms of audio, and this session is expected to be discarded.
        val short = session("r2", 3)
        Library.upsert(Item("r1", Kind.RECORD, "录音_1.m4a", 1, state = State.RECORDING, session = good.path))
        Library.upsert(Item("r2", Kind.RECORD, "录音_2.m4a", 2, state = State.INTERRUPTED, session = short.path))
        Host.app.onCreate()   // 进程重启：读台账，recovery 线程里恢复
        Host.until(what = "recovery") {
            Library.get("r1")?.state == State.READY && Library.get("r2") == null && !good.exists() && !short.exists()
        }
        val r = Library.get("r1")!!
        // The recorded byte count must equal the real file length.
        assertTrue(r.file.endsWith(".m4a") && File(r.file).length() == r.bytes && r.bytes > 0)
        assertEquals(Storage.recordingsDir(Host.app), File(r.file).parentFile)
        // 50 × 1 024 × 1 000 / 44 100 = 51 200 000 / 44 100, which is 1 160 ms in Long division.
        assertEquals(50 * 1024 * 1000L / 44100, r.durationMs)
        assertEquals(Naming.relForRecording(r.name), r.rel)
        assertEquals(listOf("r1"), Library.items().map { it.id })
    }
}
