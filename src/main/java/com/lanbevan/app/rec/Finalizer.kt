package com.lanbevan.app.rec

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.lanbevan.app.core.Adts
import com.lanbevan.app.data.Storage
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer

/**
 * 收尾：把会话目录里的 audio.aac（ADTS 帧流）封装成 recordingsDir/<name>.m4a。
 * 只取完整帧，破损尾帧丢掉；会话目录留给调用方处理。
 */
object Finalizer {
    private const val SAMPLE_RATE = 44100
    private const val FRAME_SAMPLES = 1024L

    /** AudioSpecificConfig：AAC LC、44.1kHz、单声道。 */
    private val ASC = byteArrayOf(0x12, 0x08)

    data class Result(val file: File, val durationMs: Long, val bytes: Long)

    /**
     * 封装成 m4a；同名已存在时另取一个不重名的。
     * 完整帧不足 1 秒 → null（不生成文件）。读写或封装出错直接抛出，半成品删掉，AAC 原样保留。
     */
    fun finalize(sessionDir: File, recordingsDir: File, name: String): Result? {
        val aac = File(sessionDir, "audio.aac")
        val frames = aac.inputStream().buffered(65536).use { Adts.scan(it, aac.length()).frames }
        val durationMs = frames * FRAME_SAMPLES * 1000 / SAMPLE_RATE
        if (durationMs < 1000) return null

        val out = File(recordingsDir, "$name.m4a").let { if (it.exists()) Storage.unique(recordingsDir, it.name) else it }
        try {
            val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1).apply {
                    setByteBuffer("csd-0", ByteBuffer.wrap(ASC))
                }
                val track = muxer.addTrack(format)
                muxer.start()
                val head = ByteArray(Adts.HEADER)
                val payload = ByteArray(8192)     // ADTS 帧长最多 13 位
                val buf = ByteBuffer.wrap(payload)
                val info = MediaCodec.BufferInfo()
                DataInputStream(aac.inputStream().buffered(65536)).use { input ->
                    for (i in 0 until frames) {
                        input.readFully(head)
                        val size = Adts.frameLength(head) - Adts.HEADER
                        input.readFully(payload, 0, size)
                        buf.clear()
                        info.set(0, size, i * FRAME_SAMPLES * 1_000_000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                        muxer.writeSampleData(track, buf, info)
                    }
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        } catch (e: Throwable) {
            out.delete()
            throw e
        }
        return Result(out, durationMs, out.length())
    }
}
