package com.lanbevan.app.core

/**
 * 录音时的"没声音"检测，每读一块 PCM 喂一次。
 *   - MUTED：连续 [MUTED_MS]（3 秒）全是数字零——系统静音了麦克风，或别的应用占着它。
 *   - QUIET：连续 [QUIET_MS]（30 秒）低于 [QUIET_DB]（-55 dBFS）——手机可能被遮住或离得太远。
 *   - OK：有声音（不是全零且不低于 -55 dBFS）就恢复。
 * 两种情况同时满足时 MUTED 优先。
 */
class SilenceWatch {
    enum class State { OK, QUIET, MUTED }

    var state = State.OK
        private set

    private var zeroSince = -1L
    private var quietSince = -1L

    /** 清空计时（暂停时调用），状态回到 OK。 */
    fun reset() {
        state = State.OK
        zeroSince = -1L
        quietSince = -1L
    }

    /** 喂一块的电平；状态变了返回 true。 */
    fun feed(db: Double, digitalZero: Boolean, nowMs: Long): Boolean {
        zeroSince = if (!digitalZero) -1L else if (zeroSince < 0) nowMs else zeroSince
        quietSince = if (!digitalZero && db >= QUIET_DB) -1L else if (quietSince < 0) nowMs else quietSince
        val next = when {
            zeroSince >= 0 && nowMs - zeroSince >= MUTED_MS -> State.MUTED
            quietSince >= 0 && nowMs - quietSince >= QUIET_MS -> State.QUIET
            else -> State.OK
        }
        if (next == state) return false
        state = next
        return true
    }

    companion object {
        const val MUTED_MS = 3_000L
        const val QUIET_MS = 30_000L
        const val QUIET_DB = -55.0
    }
}
