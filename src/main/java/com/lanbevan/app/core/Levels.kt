package com.lanbevan.app.core

import kotlin.math.log10
import kotlin.math.sqrt

/** 电平计算：16 位小端单声道 PCM。 */
object Levels {
    /** 静音时的分贝下限。 */
    const val FLOOR_DB = -90.0

    /** pcm 前 n 字节的均方根，满幅 = 1.0。 */
    fun rms(pcm: ByteArray, n: Int): Double {
        val count = n / 2
        if (count == 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)) / 32768.0
            sum += s * s
        }
        return sqrt(sum / count)
    }

    /** 均方根 → dBFS，不低于 [FLOOR_DB]。 */
    fun dbfs(rms: Double): Double =
        if (rms <= 0.0) FLOOR_DB else (20 * log10(rms)).coerceAtLeast(FLOOR_DB)

    /** 前 n 字节全是 0：系统把麦克风静音了，或被别的应用占着。 */
    fun isDigitalZero(pcm: ByteArray, n: Int): Boolean {
        for (i in 0 until n) if (pcm[i].toInt() != 0) return false
        return true
    }

    /** 电平表刻度：-60 dBFS 及以下 → 0，0 dBFS → 1。 */
    fun meter(db: Double): Float = ((db + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
}
