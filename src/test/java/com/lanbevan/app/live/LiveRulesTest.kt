/*
 * Tests the pure rules behind live uploads, with no Android and no server. LiveRules.verdict maps
 * a status code, task kind and server message to an action. backoffMs gives retry delays, pick
 * orders the tasks, LiveView.rows merges local tasks with server status into display rows, and
 * SegmentWriter cuts a frame stream into segment files at exact sample counts.
 */
package com.lanbevan.app.live

import com.lanbevan.app.core.SegmentWriter
import com.lanbevan.app.live.LiveRules.Verdict
import com.lanbevan.app.live.LiveView.SegRow
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.ui.Pill
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** 开会上传所依的纯规则：错误码的处置、退避、挑任务、段列表、切段边界。 */
class LiveRulesTest {

    @Test fun verdictPerCodeAndKind() {
        val seg = TaskKind.SEG
        // Each case is (code, kind, server message) to the verdict. The same code can differ by
        // kind: 410 is DONE for END but CHECK_STATUS for SEG. A 400 is STOP_UPLOADS only with the
        // 段号超出 message, and RETRY otherwise.
        val cases = listOf(
            Triple(200, seg, "") to Verdict.DONE, Triple(410, TaskKind.END, "") to Verdict.DONE,
            Triple(410, seg, "") to Verdict.CHECK_STATUS, Triple(404, seg, "") to Verdict.CHECK_STATUS,
            Triple(404, TaskKind.END, "") to Verdict.PERMANENT,
            Triple(429, seg, "") to Verdict.STOP_UPLOADS, Triple(507, TaskKind.END, "") to Verdict.STOP_UPLOADS,
            Triple(400, seg, "段号超出") to Verdict.STOP_UPLOADS, Triple(400, seg, "") to Verdict.RETRY,
            Triple(401, seg, "") to Verdict.RETRY, Triple(503, seg, "") to Verdict.RETRY,
            Triple(409, seg, "") to Verdict.PERMANENT, Triple(426, seg, "") to Verdict.PERMANENT,
        )
        cases.forEach { (c, want) -> assertEquals("$c", want, LiveRules.verdict(c.first, c.second, c.third)) }
        // Attempts 0, 1, 2, 4, 5 and 99 give 0, 5, 10, 40, 60 and 60 s. That fits 5 s doubling per
        // attempt with a 60 s cap.
        assertEquals(listOf(0L, 5_000L, 10_000L, 40_000L, 60_000L, 60_000L), listOf(0, 1, 2, 4, 5, 99).map { LiveRules.backoffMs(it) })
    }

    @Test fun pickOldestMeetingFirstSegsBeforeEndDueOnly() {
        fun t(mid: String, kind: TaskKind, n: Int, nextAt: Long = 0, state: TaskState = TaskState.PENDING) =
            LiveTask(mid, kind, n, nextAt = nextAt, state = state)
        // "old" started earlier (100 < 200), so its tasks come first.
        val start = mapOf("new" to 200L, "old" to 100L)
        val pool = mutableListOf(
            t("new", TaskKind.SEG, 1), t("old", TaskKind.END, 0), t("old", TaskKind.SEG, 3),
            t("old", TaskKind.SEG, 1, nextAt = 5_000), t("old", TaskKind.SEG, 2, state = TaskState.DONE),
        )
        // Tasks are picked at time 1 000 and removed one by one until pick returns null.
        val order = generateSequence { LiveRules.pick(pool, { start.getValue(it) }, 1_000)?.also { pool.remove(it) } }
        // old/SEG/1 is not due until 5 000 and old/SEG/2 is DONE, so old/SEG/3 goes first. old's
        // END follows before anything of "new".
        assertEquals(listOf("old/SEG/3", "old/END/0", "new/SEG/1"), order.map { it.key }.toList())
        // Only old/SEG/1 (due 5 000) and the DONE task remain, so the next wake is at 5 000.
        assertEquals(5_000L, LiveRules.nextWakeAt(pool))
    }

    @Test fun rowsJoinQueueAndServer() {
        fun t(n: Int, state: TaskState, attempts: Int = 0, error: String = "") =
            LiveTask("m", TaskKind.SEG, n, state = state, attempts = attempts, nextAt = 11_500, error = error)
        fun s(n: Int, state: String, error: String = "") = LiveApi.SegStatus(n, 0, 0, state, "", error)
        val tasks = listOf(
            t(1, TaskState.DONE), t(2, TaskState.UPLOADING), t(3, TaskState.PENDING),
            t(4, TaskState.PENDING, 1, "网络不通"), t(5, TaskState.ABANDONED), t(6, TaskState.FAILED, 1, "太大"),
            LiveTask("m", TaskKind.END, 0),
        )
        val status = LiveApi.Status("m", "", "live", 1, 0, false, "", "", 0,
            listOf(s(1, "summarized"), s(2, "summarized"), s(7, "failed")), "", "")
        // Row 4 is due at 11 500 and now is 10 000, so 1.5 s is shown as 2 秒. Row 2 stays 上传中 even
        // though the server lists it as summarized. Row 7 exists only on the server. The END task
        // makes no row.
        assertEquals(listOf(
            SegRow(1, "已出摘要", Pill.OK, ""), SegRow(2, "上传中", Pill.BUSY, ""), SegRow(3, "待上传", Pill.BUSY, ""),
            SegRow(4, "待重传", Pill.BUSY, "网络不通（2 秒后重试）"),
            SegRow(5, "没传上", Pill.BAD, "服务器缺段时手机会补传整场录音"), SegRow(6, "失败", Pill.BAD, "太大"),
            SegRow(7, "失败", Pill.BAD, "服务器处理这一段时出错了"),
        ), LiveView.rows(tasks, status, 10_000))
    }

    /**
     * Keeps every finished segment and counts the onLimit calls.
     */
    private class Collect : SegmentWriter.Listener {
        val segs = mutableListOf<SegmentWriter.Segment>()
        var limits = 0
        @Synchronized override fun onSegment(seg: SegmentWriter.Segment) { segs += seg }
        override fun onLimit() { limits++ }
    }

    @Test fun segmentWriterCutsAfterWholeFramesAtExactSamples() {
        val dir = Files.createTempDirectory("segs").toFile()
        val got = Collect()
        // 首段 2 帧（2048 采样），之后每段 3 帧，最多 3 段：第 3 段到顶后接着长。
        val w = SegmentWriter(dir, 44100, 2048, 3072, 3, got).apply { open() }
        // Eleven frames of 11 to 21 bytes, each filled with its own index, so any loss or
        // reordering changes the joined bytes.
        val frames = (1..11).map { i -> ByteArray(10 + i) { i.toByte() } }
        frames.forEach { w.write(it, 0, it.size) }
        w.close()
        assertEquals(1, got.limits)
        // 2 + 3 + 6 = 11 frames. After the limit of 3 segments, the third takes every remaining
        // frame.
        assertEquals(listOf(2L, 3L, 6L), got.segs.map { it.frames })
        // The third segment starts at sample 2 048 + 3 072 = 5 120.
        assertEquals(listOf(0L, 2048L, 5120L), got.segs.map { it.startSample })
        assertEquals(listOf(false, false, true), got.segs.map { it.last })
        assertEquals(listOf(SegmentWriter.fileName(1), "seg-0002.aac", "seg-0003.aac"), dir.list()!!.sorted())
        // The segment files joined in order must equal the input bytes exactly.
        assertArrayEquals(frames.reduce { a, b -> a + b }, got.segs.map { it.file.readBytes() }.reduce { a, b -> a + b })

        // 停在段边界上：不留空的下一段。
        val dir2 = Files.createTempDirectory("segs").toFile()
        val got2 = Collect()
        // Two frames fill the first segment's 2 048 samples exactly. On close, only seg-0001
        // exists, and its last flag is false.
        SegmentWriter(dir2, 44100, 2048, 3072, 3, got2).apply { open(); repeat(2) { write(frames[0], 0, 11) }; close() }
        assertEquals(listOf("seg-0001.aac"), dir2.list()!!.toList())
        assertEquals(listOf(false), got2.segs.map { it.last })
        dir.deleteRecursively(); dir2.deleteRecursively()
    }
}
