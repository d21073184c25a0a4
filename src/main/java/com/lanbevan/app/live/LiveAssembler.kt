/*
 * Joins a meeting's segment files in segment-number order into one audio file, finalizes it into
 * the recordings directory and registers it in the library as a READY item under an id derived
 * from the meeting id. The byte copy happens in a scratch session directory, which is deleted
 * whether finalizing succeeds or fails.
 */
package com.lanbevan.app.live

import android.content.Context
import com.lanbevan.app.core.Naming
import com.lanbevan.app.core.SegmentWriter
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.rec.Finalizer
import java.io.File

/**
 * 把一场会的段文件按顺序首尾相连，拼成一条长录音。
 */
object LiveAssembler {

    /** 这场会拼出的长录音在库里的 id。 */
    fun itemIdOf(mid: String): String = "meet-$mid"

    /**
     * 把 [m] 的段拼成一条 READY 的 [Item]。**幂等**：同一场再拼直接回那条现成的，不重复拼。
     *
     * 返回 null = 一段都没收到，或收尾失败。**不删** meetings 条与源分片。
     */
    fun assemble(ctx: Context, m: Meeting): Item? {
        // An existing item counts as already assembled only while its file is still on disk; if
        // the file is gone, the recording is rebuilt.
        Library.get(itemIdOf(m.mid))?.let { got ->
            if (got.file.isNotEmpty() && File(got.file).isFile) return got
        }
        val dir = File(m.dir)
        val segs = (1..m.totalSegs).map { File(dir, SegmentWriter.fileName(it)) }
        // Missing or empty segments are skipped and the rest are joined anyway, e.g. totalSegs 5
        // with segment 3 absent joins 1, 2, 4 and 5, and the note reports 4 segments.
        val have = segs.filter { it.isFile && it.length() > 0 }
        if (have.isEmpty()) return null
        val sessionDir = File(Storage.sessionsDir(ctx), itemIdOf(m.mid)).apply {
            // Clears leftovers from an earlier interrupted attempt before writing.
            deleteRecursively(); mkdirs()
        }
        File(sessionDir, "audio.aac").outputStream().buffered(256 * 1024).use { out ->
            for (seg in have) seg.inputStream().use { it.copyTo(out, 256 * 1024) }
            out.flush()
        }
        val base = Naming.meetingBase(m.title, m.startedAt)
        val fin = Finalizer.finalize(sessionDir, Storage.recordingsDir(ctx), base)
            ?: run { Storage.deleteOwned(ctx, sessionDir.absolutePath); return null }
        val item = Item(
            itemIdOf(m.mid), Kind.RECORD, fin.file.name, m.startedAt, fin.durationMs, fin.bytes,
            fin.file.absolutePath, rel = Naming.relForMeeting(fin.file.name), state = State.READY,
            note = "开会录音 · 共 ${have.size} 段",
        )
        // The item is stored before the scratch directory is removed, and the finalized file lives
        // outside that directory.
        Library.upsert(item)
        Storage.deleteOwned(ctx, sessionDir.absolutePath)
        return item
    }
}
