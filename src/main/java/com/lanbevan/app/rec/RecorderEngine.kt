/*
 * Captures mono microphone PCM and turns it into a stream of AAC frames. start() opens the
 * AudioRecord, the encoder and the sink on the caller's thread, then hands off to one background
 * thread that reads PCM, feeds it to the codec and drains each encoded frame, prefixed with a
 * 7-byte ADTS header, into the sink. pause, resume and stop only flip volatile flags that the loop
 * polls, so after start all AudioRecord and codec work runs on that thread. Whether the loop ends
 * normally or fails, it releases everything through releaseAll.
 */
package com.lanbevan.app.rec

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.os.SystemClock
import com.lanbevan.app.core.Adts
import com.lanbevan.app.core.FileFrameSink
import com.lanbevan.app.core.FrameSink
import com.lanbevan.app.core.Levels
import com.lanbevan.app.core.SilenceWatch
import java.io.File

/**
 * 录音引擎：
 *   AudioRecord 读 PCM → MediaCodec 编成 AAC → 逐帧加 ADTS 头写进 FrameSink。
 */
class RecorderEngine(
    private val sink: FrameSink,
    /** 查剩余空间用的目录。 */
    private val spaceDir: File,
    private val audioSource: Int,
    private val listener: Listener,
) {
    interface Listener {
        /** 约每 100ms 回调一次：当前分贝（dBFS）+ 已录时长（毫秒）。在录音线程里。 */
        fun onLevel(db: Double, elapsedMs: Long)

        /**
         * Called only when watch.feed returns true, passing the watcher's current state; runs on
         * the recording thread.
         */
        fun onSilence(state: SilenceWatch.State)

        /** 剩余空间低于 50MB。在录音线程里。 */
        fun onStorageLow()

        /** 录音线程内出错（编码/落盘报错等）。回调之后录音线程会释放资源并结束。 */
        fun onFatal(msg: String)
    }

    /**
     * 直接写到一个文件，剩余空间按它所在的目录查。
     * 1 声道 44.1kHz AAC-LC 64kbps = 8KB/s，1 小时 ≈ 29MB。
     */
    constructor(out: File, audioSource: Int, listener: Listener) : this(
        sink = FileFrameSink(out),
        spaceDir = out.parentFile ?: out,
        audioSource = audioSource,
        listener = listener,
    )

    /**
     * Cleared by stop(). The loop checks it once per iteration and feed() once per input chunk, so
     * a stop lands within about one read plus one dequeue wait.
     */
    @Volatile private var running = false

    /**
     * Read only by the loop. While it is set the AudioRecord is stopped and no samples are
     * counted, so elapsed time freezes.
     */
    @Volatile private var paused = false

    /** 送进编码器的采样计数；除以 SAMPLE_RATE 就是真实录了多久。暂停不算进时长。 */
    @Volatile
    private var samples = 0L

    /**
     * record and codec are assigned only after every open step in start succeeds, and releaseAll
     * sets them back to null. feed, drain and finishEncoder return early when codec is null.
     */
    private var record: AudioRecord? = null
    private var codec: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    /**
     * Staging buffer holding 7 header bytes followed by the frame payload; it is grown, never
     * shrunk, when a frame plus its header does not fit.
     */
    private var frameBuf = ByteArray(4096)

    /** sink 是否处于打开态；释放后置 false 防止重复关闭。 */
    @Volatile private var sinkOpen = false
    private var thread: Thread? = null

    /**
     * Example: 88200 samples × 1000 / 44100 = 2000 ms. Multiplying before dividing keeps
     * millisecond precision.
     */
    fun getElapsedMs(): Long = samples * 1000L / SAMPLE_RATE

    /** AudioRecord 在 start() 之后才有，之前返回 0。 */
    fun getAudioSessionId(): Int = record?.audioSessionId ?: 0

    /** 重活（打开设备、开编码器、开输出文件）放在这里做完才返回；启动失败就整体失败。 */
    fun start() {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) throw IllegalStateException("这台手机不支持 44.1kHz 录音")
        // 读缓冲给最小值的 4 倍，且不少于 32KB，留够余量应对调度抖动。
        val rec = AudioRecord(
            audioSource,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf * 4, 32768),
        )
        // Each failure below releases whatever was already opened before it throws.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("麦克风打不开，可能正被别的应用占用")
        }
        val enc = try {
            AacEncoder.open(SAMPLE_RATE, CHANNELS, BIT_RATE)
        } catch (e: Exception) {
            rec.release()
            throw IllegalStateException(e.message ?: "AAC 编码器打不开", e)
        }
        try {
            sink.open()
            sinkOpen = true
        } catch (e: Exception) {
            rec.release()
            runCatching { enc.stop() }; enc.release()
            throw IllegalStateException("录音文件建不了：${e.message}")
        }
        // Stored before startRecording so that releaseAll can free the recorder, the codec and the
        // open sink if recording does not actually begin.
        record = rec; codec = enc
        rec.startRecording()
        // startRecording 不抛异常也可能没真正开始，要看实际录音状态。
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            releaseAll()
            throw IllegalStateException("麦克风被占用，开始录音失败")
        }

        running = true
        thread = Thread({ loop() }, "rec-engine").apply { start() }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** 停录，最多等 5 秒让录音线程收尾。 */
    fun stop() {
        running = false
        val t = thread ?: return
        // 在录音线程自己身上调用时不能 join 自己。
        if (t !== Thread.currentThread()) t.join(5_000)
    }

    /** 等录音线程跑完（最多 timeoutMs 毫秒）。 */
    @Throws(InterruptedException::class)
    fun awaitDone(timeoutMs: Long) {
        val t = thread ?: return
        if (t !== Thread.currentThread()) t.join(timeoutMs)
    }

    private fun loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // 1024 mono 16-bit samples is 2048 bytes, about 23 ms of audio per read at 44.1 kHz.
        val pcm = ByteArray(READ_FRAMES * 2)
        val watch = SilenceWatch()
        var lastLevelAt = 0L
        var lastStorageAt = 0L
        // Starts as recording because start() already verified that state before launching the
        // thread.
        var recordingState = AudioRecord.RECORDSTATE_RECORDING
        try {
            while (running) {
                if (paused) {
                    // 暂停时真的停掉 AudioRecord，只在刚进入暂停时停一次。
                    if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        record?.stop()
                        watch.reset()
                        recordingState = AudioRecord.RECORDSTATE_STOPPED
                    }
                    drain(false) // 排空残留编码缓冲，别让编码器憋死
                    Thread.sleep(40)
                    continue
                }
                // The first iteration after resume restarts the AudioRecord, exactly once.
                if (recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    record?.startRecording()
                    recordingState = AudioRecord.RECORDSTATE_RECORDING
                }
                val n = record!!.read(pcm, 0, pcm.size)
                when {
                    n < 0 -> throw IllegalStateException("读麦克风出错（$n）")
                    // An empty read only loops back, so nothing is fed or measured for it.
                    n == 0 -> continue
                }
                feed(pcm, n)
                drain(false)

                // 分贝、静音检测和剩余空间检查只通知外层，不影响录音本身。
                val nowMs = SystemClock.elapsedRealtime()
                val db = Levels.dbfs(Levels.rms(pcm, n))
                if (watch.feed(db, Levels.isDigitalZero(pcm, n), nowMs)) listener.onSilence(watch.state)
                if (nowMs - lastLevelAt >= 100) {
                    listener.onLevel(db, getElapsedMs())
                    lastLevelAt = nowMs
                }
                if (nowMs - lastStorageAt >= 15_000) {
                    if (spaceDir.usableSpace < 50L * 1024 * 1024) {
                        listener.onStorageLow()
                        // Example: a warning at nowMs = 0 sets this to 60000, so the next check
                        // needs nowMs ≥ 75000, which is 75 s later instead of 15 s.
                        lastStorageAt = nowMs + 60_000 // 报过一次告警后推迟下次检查，别刷屏
                    } else {
                        lastStorageAt = nowMs
                    }
                }
            }
            // Reached only when running turns false. An exception skips it, so no end-of-stream is
            // queued on the failure path.
            finishEncoder()
        } catch (e: Throwable) {
            listener.onFatal(e.message ?: e.javaClass.simpleName)
        } finally {
            releaseAll()
        }
    }

    /** PCM 分块喂进编码器输入端，同时累加采样计数。 */
    private fun feed(pcm: ByteArray, len: Int) {
        val enc = codec ?: return
        var off = 0
        while (off < len) {
            if (!running) return
            // Waits at most 10 ms for a free input slot.
            val inIdx = enc.dequeueInputBuffer(10_000)
            if (inIdx < 0) {
                // 编码器要先吐一批才肯收：排空输出让出输入位，然后重试这一块。
                drain(false)
                continue
            }
            val buf = enc.getInputBuffer(inIdx) ?: continue
            buf.clear()
            // Example: if 2047 bytes fit, 2046 are taken, so a sample is never split across input
            // buffers.
            val take = minOf(len - off, buf.remaining()) and 1.inv() // 单声道 16bit，按采样（2 字节）对齐
            if (take <= 0) {
                enc.queueInputBuffer(inIdx, 0, 0, samples * 1_000_000L / SAMPLE_RATE, 0)
                continue
            }
            buf.put(pcm, off, take)
            // The presentation time in microseconds comes from the samples queued before this
            // chunk, e.g. 44100 samples gives 1,000,000 µs. samples is only increased afterwards.
            enc.queueInputBuffer(inIdx, 0, take, samples * 1_000_000L / SAMPLE_RATE, 0)
            off += take
            samples += (take / 2).toLong()
        }
    }

    /**
     * Tries up to 50 times, waiting 10 ms each, for an input slot to queue an empty end-of-stream
     * buffer, draining output between tries. If no slot appears, it returns without signalling end
     * of stream.
     */
    private fun finishEncoder() {
        val enc = codec ?: return
        var tries = 0
        while (tries++ < 50) {
            val inIdx = enc.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                enc.queueInputBuffer(inIdx, 0, 0, samples * 1_000_000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
                return
            }
            drain(false)
        }
    }

    private fun drain(untilEos: Boolean) {
        val enc = codec ?: return
        var noData = 0
        while (true) {
            // Non-blocking during normal recording. While finishing, each poll waits 10 ms.
            val outIdx = enc.dequeueOutputBuffer(info, if (untilEos) 10_000L else 0L)
            when {
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // While finishing, at most 200 empty polls of 10 ms each, about 2 s, before
                    // giving up.
                    if (!untilEos || ++noData > 200) return // 收尾最多空等 200 次，等不到就放弃
                    continue
                }
                // Other negative status codes carry no data and are skipped.
                outIdx < 0 -> continue
            }
            // 配置包（CSD）不写进帧流：每帧自带 ADTS 头。
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                enc.getOutputBuffer(outIdx)?.let { buf ->
                    if (frameBuf.size < Adts.HEADER + info.size) {
                        frameBuf = ByteArray(Adts.HEADER + info.size)
                    }
                    // Fills the first 7 bytes of frameBuf with a header sized for this payload.
                    Adts.header(info.size, SAMPLE_RATE, CHANNELS, frameBuf)
                    // position and limit are set from info.offset because the payload need not
                    // start at index 0 of the codec buffer.
                    buf.position(info.offset)
                    buf.limit(info.offset + info.size)
                    buf.get(frameBuf, Adts.HEADER, info.size)
                    // sink 已关就不再写。
                    if (sinkOpen) sink.write(frameBuf, 0, Adts.HEADER + info.size)
                }
            }
            // Released even when nothing was written, so that the codec gets its output slot back.
            enc.releaseOutputBuffer(outIdx, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    /** 逐个释放资源，任一步出错都不影响后面的。 */
    private fun releaseAll() {
        // Called both when start fails and from the loop's finally block. The sinkOpen check makes
        // sure the sink is closed at most once.
        runCatching { record?.stop() }
        runCatching { record?.release() }
        record = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        if (sinkOpen) {
            sinkOpen = false
            runCatching { sink.close() }
        }
    }

    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 1
        const val BIT_RATE = 64_000
        private const val READ_FRAMES = 1024
    }
}
