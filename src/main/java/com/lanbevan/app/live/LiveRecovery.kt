/*
 * Reconciles each meeting's on-disk segment files with the SEG tasks in LiveStore, and assembles
 * ended meetings into one full recording. run walks every meeting and calls recoverSegments for
 * interrupted live meetings and assembleInto for ended, unassembled ones. recoverSegments first
 * turns leftover .aac.part files into final segments, then adds any missing SEG tasks in segment
 * order and writes the total recorded time back to the meeting. Both entry points are synchronized
 * on the object, so two reconciliations or assemblies never overlap.
 */
package com.lanbevan.app.live

import android.content.Context
import android.util.Log
import com.lanbevan.app.core.Adts
import com.lanbevan.app.core.SegmentWriter
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * 会议的整理：目录里的段文件 ↔ tasks ↔ meetings 三方对齐。
 *   - `.aac.part` → 帧边界校验：破损尾帧截掉后改名为正式段；零帧则删。
 *   - 没有 task 的段文件 → 补建 SEG task + 累计时长。段号不连续时只记日志。
 *   - 已结束但未拼接的会议 → 拼整场录音。
 *
 * 幂等：正式段已存在时丢弃 .part；已有 task 的段不重建。
 */
object LiveRecovery {
    private const val TAG = "LiveRecovery"
    /**
     * One AAC frame is 1024 samples, so at this rate a frame lasts about 23 ms.
     */
    private const val SAMPLE_RATE = 44100

    /** 逐场整理所有会议；单场出错只记日志，不影响其它会议。 */
    fun run(ctx: Context) {
        for (m in LiveStore.meetings()) {
            try {
                // The two conditions split on phase, so a meeting gets at most one of the two
                // steps in a single run.
                if (m.phase == Phase.LIVE && m.interrupted) recoverSegments(m)
                if (m.phase != Phase.LIVE && !m.assembled) assembleInto(ctx, m.mid)
            } catch (e: Exception) {
                Log.e(TAG, "整理会议 ${m.mid} 出错", e)
            }
        }
    }

    // ---- 整理段文件 ----

    @Synchronized
    fun recoverSegments(m: Meeting): Int {
        val dir = File(m.dir)
        if (!dir.isDirectory) return 0

        // 1) 在写残留（.part）：认得出段号的校验帧边界后收编，零帧的删掉。
        dir.listFiles { f -> f.name.endsWith(".aac.part") }?.forEach { part ->
            val n = SegmentWriter.numberOf(part.name.removeSuffix(".part")) ?: return@forEach
            val scan = part.inputStream().buffered(65536).use { Adts.scan(it, part.length()) }
            if (scan.frames == 0L) { part.delete(); return@forEach }
            if (scan.hasBrokenTail) {     // 截掉帧边界之后的破损尾巴，改名前就是整洁的
                // Cutting the file to validBytes makes it end exactly on the last complete ADTS
                // frame.
                RandomAccessFile(part, "rw").use { it.setLength(scan.validBytes) }
            }
            val final = File(dir, SegmentWriter.fileName(n))
            // If a final segment with this number already exists, it is kept and the part file is
            // dropped, so repeated runs give the same result.
            if (!final.exists()) part.renameTo(final) else part.delete()
        }

        // 2) 段文件按段号排序 → 缺 task 的补建 SEG task。
        val files = dir.listFiles()?.mapNotNull { f -> SegmentWriter.numberOf(f.name)?.let { it to f } }
            ?.sortedBy { it.first } ?: emptyList()
        val segTasks = LiveStore.tasks(m.mid).filter { it.kind == TaskKind.SEG }.associateBy { it.n }
        // cumSamples adds up every segment, including those that already have tasks, so a new
        // task's start offset counts all earlier segments.
        var expect = 1; var cumSamples = 0L; var added = 0
        for ((n, f) in files) {
            // A gap is only logged and adds no time: with files 1, 2 and 4, segment 4 starts right
            // where segment 2 ended.
            if (n != expect) Log.w(TAG, "会议 ${m.mid} 缺第 $expect 段（盘上下一段是 $n）")
            expect = n + 1
            val row = segTasks[n]
            // 帧数：task 里记了（>0）就信它，否则当场扫一遍文件。
            val frames = row?.frames?.takeIf { it > 0 }
                ?: f.inputStream().buffered(65536).use { Adts.scan(it, f.length()).frames }
            val samples = 1024L * frames   // 每个 AAC 帧 1024 个采样
            // For example, 431 frames give 441,344 samples, which is 10,007 ms after integer
            // division.
            val ms = 1000L * samples / SAMPLE_RATE
            if (row == null && frames > 0) {
                val sha = sha256Of(f)
                val now = LiveUploader.now()
                // The start offset uses cumSamples from before this segment, and added grows only
                // when addTask reports success.
                if (LiveStore.addTask(LiveTask(m.mid, TaskKind.SEG, n, f.absolutePath, f.length(), frames,
                        cumSamples * 1000L / SAMPLE_RATE, ms, sha,
                        createdAt = now, updatedAt = now))) added++
            }
            cumSamples += samples
        }
        // 会议时长 = 盘上各段累计
        LiveStore.updateMeeting(m.mid) { it.copy(recordedMs = cumSamples * 1000L / SAMPLE_RATE) }
        if (added > 0) LiveUploader.kick()
        return added
    }

    // ---- 整场拼接 ----

    /** 未拼接 → LiveAssembler.assemble，结果写回会议；已拼接直接返回。 */
    @Synchronized
    fun assembleInto(ctx: Context, mid: String): Meeting? {
        val m = LiveStore.meeting(mid) ?: return null
        if (m.assembled) return m
        // On success the record id is stored, or an empty string when assemble returns null, and
        // any earlier error is cleared; on failure assembled stays false.
        return runCatching { LiveAssembler.assemble(ctx, m) }.fold(
            onSuccess = { rec -> LiveStore.updateMeeting(mid) { it.copy(assembled = true, fullItemId = rec?.id ?: "", fullError = "") } },
            onFailure = { e ->
                Log.e(TAG, "拼整场录音失败 $mid", e)
                // 段文件保留，assembled 仍为 false，下次整理时再拼
                LiveStore.updateMeeting(mid) { it.copy(
                    fullError = "整场录音没拼成（${e.message ?: e.javaClass.simpleName}），段文件还在手机里，下次打开 App 会再拼") }
            })
    }

    // ---- util ----
    /** 分块读文件算 sha256，返回 SegmentWriter.hex 编码的串。 */
    fun sha256Of(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            var r: Int
            // read returns -1 at end of file, which ends the loop; each chunk is hashed up to the
            // r bytes actually read.
            while (input.read(buf).also { r = it } >= 0) d.update(buf, 0, r)
        }
        return SegmentWriter.hex(d.digest())
    }
}
