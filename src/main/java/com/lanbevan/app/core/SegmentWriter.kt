package com.lanbevan.app.core

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 把 AAC 帧流写成一串段文件：seg-0001.aac、seg-0002.aac …
 *
 * ## 连续性（最重要）
 * 切段发生在"一帧写完之后"，帧从不被切开。
 * 段边界严格按精确采样数计算（每帧 1024 个），不累计帧长。
 *
 * ## 首段长度可单独设定
 * 第一段长度为 [firstSamples] 个采样，之后每段长度恒为 [segSamples]。
 * 实现：用"段编号 → 边界采样数"的边界函数，段 n 的边界 = firstSamples + (n-1)*segSamples。
 * 这样每段起始采样都精确确定，拼接仍逐采样连续。
 *
 * ## 文件名
 * 产物直接命名 seg-NNNN.aac（4 位零填充）。
 * 段没满先写 .part 进行时名；段封口后 rename 成最终名。
 * numberOf() 从文件名提取段号。
 *
 * ## 异步写盘（不阻塞编码主循环）
 * 写帧在编码线程同步做；收尾的强刷盘 fd.sync() 较慢，
 * 因此 flush/sync/close/rename + onSegment 回调 全部丢给单线程 [finisher] 收尾，
 * 让编码线程立刻回去编下一段。finisher 单线程保证段按序封口；回调按序接收段号 N 再 N+1。
 *
 * 段一封口就回调 [Listener.onSegment]。
 *
 * 契约：[open] → 反复 [write] → [close]。write 被调用时会自动换段。
 */
class SegmentWriter(
    private val dir: File,
    private val sampleRate: Int,
    private val firstSamples: Long,
    private val segSamples: Long,
    /** 最多产出的段数封顶。达到后不再开新段，回调 onLimit */
    private val maxSegments: Int,
    private val listener: Listener,
) : FrameSink {

    init {
        require(firstSamples > 0L && segSamples > 0L) { "段长必须 > 0" }
        require(maxSegments >= 1) { "maxSegments 必须 ≥ 1" }
    }

    constructor(
        dir: File, sampleRate: Int, segSamples: Long, maxSegments: Int, listener: Listener,
    ) : this(dir, sampleRate, segSamples, segSamples, maxSegments, listener)

    interface Listener {
        /** 一段已封口可读（收尾完毕后回调；刷盘在后台线程，前台不等） */
        fun onSegment(seg: Segment)
        /** 产出段数达到封顶，之后不再开新段（编码线程调用） */
        fun onLimit()
    }

    /**
     * @param file 封口后的最终文件（.part 已 rename）
     * @param frames 帧数；samples 连续解码采样总数（= frames×1024）
     * @param startMs/durMs 折算墙钟区间（由 startSample/samples 派生）
     */
    data class Segment(
        val n: Int,
        val file: File,
        val frames: Long,
        val startSample: Long,
        val samples: Long,
        val bytes: Long,
        val sha256: String,
        val sampleRate: Int,
        /** true = 停录时封口的最后一段（可能不满一整段时长） */
        val last: Boolean,
    ) {
        /**
         * Integer division truncates, so startSample 48128 at 48000 Hz gives 1002 ms.
         */
        val startMs: Long get() = startSample * 1000 / sampleRate
        val durMs: Long get() = samples * 1000 / sampleRate
    }

    /** firstSamples = 首段采样数；段 k 边界 = firstSamples + (k-1)*segSamples */
    private fun boundaryOf(k: Int): Long = firstSamples + (k - 1L) * segSamples

    // 编码线程独占的段状态
    private var n = 0
    private var limited = false
    private var out: FileOutputStream? = null
    private var segFrames = 0L
    private var segBytes = 0L
    private var segStart = 0L        // 段内第一帧的采样起点
    private val md = MessageDigest.getInstance("SHA-256")
    private var total = 0L           // 已写入的连续采样数
    private var closed = false
    private var finisher: ExecutorService? = null

    // 跨线程读取
    @Volatile var emitted = 0; private set     // 已交付收尾的最大段号
    @Volatile var totalFrames = 0L; private set
    val current: Int get() = n

    override fun open() {
        dir.mkdirs()
        check(dir.isDirectory) { "会议目录建不了：$dir" }
        // As a daemon thread it doesn't keep the process alive.
        finisher = Executors.newSingleThreadExecutor { Thread(it, FINISHER_THREAD).apply { isDaemon = true } }
        begin(1)
    }

    private fun begin(next: Int) {
        n = next; segStart = total; segFrames = 0; segBytes = 0
        md.reset()
        out = FileOutputStream(File(dir, partName(n)))   // 进行时用 .part，封口才显示最终名
    }

    /** 编码线程调用。帧同步写进当段文件；段封口 → 把收尾丢后台，不在这里刷盘 */
    override fun write(frame: ByteArray, off: Int, len: Int) {
        // Frames written after close are dropped.
        if (closed) return
        val stream = out ?: return
        stream.write(frame, off, len)
        md.update(frame, off, len)
        segFrames += 1; segBytes += len; total += 1024; totalFrames += 1
        // Boundaries are absolute sample positions, so overshoot never builds up. With
        // firstSamples 48000, segSamples 96000 and 1024 samples per frame, segment 1 closes after
        // 47 frames (48128 ≥ 48000), and segment 2 starts at 48128 but still closes at boundary
        // 144000.
        if (total >= boundaryOf(n)) {
            // At the cap the last segment keeps growing past its boundary, and the limited flag
            // makes onLimit fire once.
            if (n >= maxSegments) {
                if (!limited) { limited = true; listener.onLimit() }   // 封顶：不再开新段
            } else {
                handOff(last = false); begin(n + 1)
            }
        }
    }

    /** 停录：封口最后半段 + 排空 finisher（全部收尾落盘后才回调该段并返回）。幂等 */
    override fun close() {
        if (closed) return
        closed = true
        // An empty final segment is deleted without a callback.
        out?.let { if (segFrames > 0) handOff(last = true) else {
            runCatching { it.close() }; out = null; File(dir, partName(n)).delete() } }
        // 等待所有段收尾完成，最多 60 秒
        awaitFinished(60_000L)
    }

    /**
     * 等所有已提交的段收尾（刷盘/rename）+ 回调 [Listener.onSegment] 都完成。
     * 超时返回 false。
     */
    fun awaitFinished(timeoutMs: Long): Boolean {
        val f = finisher ?: return true
        // After close, shutdown stops new handoffs, so waiting for termination covers all queued
        // segments.
        if (closed) {
            f.shutdown(); return f.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
        }
        // While still open, an empty task finishes only after every earlier handoff, because the
        // executor is single-threaded. A timeout or rejection returns false.
        return runCatching { f.submit {}.get(timeoutMs, TimeUnit.MILLISECONDS); true }.getOrDefault(false)
    }

    /** 把当前段交给后台 finisher 收尾；finisher 未就绪则同步收尾 */
    private fun handOff(last: Boolean) {
        val stream = out ?: return
        out = null
        val part = File(dir, partName(n))
        val f = File(dir, fileName(n))
        // digest() also resets md, so the next segment hashes from a fresh state.
        val seg = Segment(n, f, segFrames, segStart, segFrames * 1024,
            segBytes, hex(md.digest()), sampleRate, last)
        // emitted advances at handoff, before the file is renamed or reported.
        emitted = n
        val ex = finisher
        if (ex == null) finish(stream, part, seg) else ex.execute { finish(stream, part, seg) }
    }

    /** 收尾（后台线程）：刷盘 sync → close → rename → 通知（onSegment 在封口完成后才触发） */
    private fun finish(o: FileOutputStream, part: File, seg: Segment) {
        runCatching { o.flush() }      // 缓冲区 → 内核
        runCatching { o.fd.sync() }    // 内核 → 存储（慢，在此处做完才不卡编码）
        runCatching { o.close() }
        if (!part.renameTo(seg.file)) {   // rename 失败 → 复制兜底
            runCatching { part.copyTo(seg.file, overwrite = true); part.delete() }
        }
        // If both rename and copy fail, no callback is made for that segment.
        if (seg.file.isFile) listener.onSegment(seg)
    }

    companion object {
        /** 收尾线程名 */
        const val FINISHER_THREAD = "seg-finish"

        /** 段号 → 最终文件名（4 位零填充：seg-0001.aac） */
        fun fileName(n: Int) = "seg-%04d.aac".format(Locale.ROOT, n)
        /** 段号 → 进行时文件名（带 .part，封口前不可读） */
        fun partName(n: Int) = fileName(n) + ".part"
        /** 从文件名取段号，不匹配返回 null */
        fun numberOf(name: String): Int? =
            NAME_RE.find(name)?.groupValues?.get(1)?.toIntOrNull()
        /**
         * Only exactly four digits match, so segment 10000 and later (five digits) give null.
         */
        private val NAME_RE = Regex("""^seg-(\d{4})\.aac$""")

        fun hex(d: ByteArray) = d.joinToString("") { "%02x".format(it) }

        /** 秒→采样数 */
        fun segSamplesOf(segSec: Int, sampleRate: Int) = segSec.toLong() * sampleRate
    }
}
