package com.lanbevan.app.core

import java.io.InputStream

/**
 * ADTS 帧：MPEG-4 AAC LC、无 CRC，头 7 字节，帧长 = 负载 + 7。
 * 录音时给每帧加头；整理/封装时按头里的帧长逐帧走。
 */
object Adts {
    const val HEADER = 7

    private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /**
     * 扫描结果。
     * @param frames 完整帧数
     * @param validBytes 最后一个完整帧的结尾位置
     * @param hasBrokenTail 之后还有字节（截断的半帧或失去同步）
     */
    data class Scan(val frames: Long, val validBytes: Long, val hasBrokenTail: Boolean)

    /** 把 [payloadLen] 字节负载的 ADTS 头写进 buf[0..6]。 */
    fun header(payloadLen: Int, sampleRate: Int, channels: Int, buf: ByteArray) {
        val len = payloadLen + HEADER
        val sr = RATES.indexOf(sampleRate)
        buf[0] = 0xFF.toByte()
        buf[1] = 0xF1.toByte()                  // MPEG-4，layer 0，无 CRC
        buf[2] = ((1 shl 6) or (sr shl 2) or ((channels shr 2) and 1)).toByte()   // profile 1 = AAC LC
        buf[3] = (((channels and 3) shl 6) or ((len shr 11) and 3)).toByte()
        buf[4] = ((len shr 3) and 0xFF).toByte()
        buf[5] = (((len and 7) shl 5) or 0x1F).toByte()
        buf[6] = 0xFC.toByte()
    }

    /** 头里的帧长（含头）；不是 ADTS 同步字或帧长小于头长 → -1。 */
    fun frameLength(h: ByteArray): Int {
        if ((h[0].toInt() and 0xFF) != 0xFF || (h[1].toInt() and 0xF6) != 0xF0) return -1
        val len = ((h[3].toInt() and 3) shl 11) or ((h[4].toInt() and 0xFF) shl 3) or ((h[5].toInt() and 0xFF) ushr 5)
        return if (len < HEADER) -1 else len
    }

    /** 从头逐帧走 [length] 字节的流，遇到截断或失步即停。 */
    fun scan(input: InputStream, length: Long): Scan {
        val h = ByteArray(HEADER)
        var pos = 0L
        var frames = 0L
        while (pos + HEADER <= length) {
            if (!readFully(input, h, HEADER)) break
            val len = frameLength(h)
            if (len < 0 || pos + len > length) break
            if (!skipFully(input, (len - HEADER).toLong())) break
            pos += len
            frames++
        }
        return Scan(frames, pos, pos < length)
    }

    /** 读满 n 字节；流先结束 → false。 */
    private fun readFully(input: InputStream, buf: ByteArray, n: Int): Boolean {
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) return false
            off += r
        }
        return true
    }

    private fun skipFully(input: InputStream, n: Long): Boolean {
        var left = n
        while (left > 0) {
            val s = input.skip(left)
            if (s > 0) left -= s
            else if (input.read() < 0) return false
            else left--
        }
        return true
    }
}
