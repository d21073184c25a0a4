package com.lanbevan.app.rec

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 单独录音的运行时状态（进程内共享）。UI 订阅后随回调更新。
 * 监听回调统一在主线程回投，调用方可直接更新控件。
 */
object RecorderState {
    enum class Status { IDLE, RECORDING, PAUSED, SAVING }

    /** 没声音提示：QUIET 声音很小，MUTED 收不到声音。 */
    enum class Warning { NONE, QUIET, MUTED }

    data class Snapshot(
        val status: Status = Status.IDLE,
        val itemId: String = "",
        val startedAtMs: Long = 0L,
        val elapsedMs: Long = 0L,
        /** 当前输入电平(dB)。 */
        val levelDb: Double = -90.0,
        val warning: Warning = Warning.NONE,
        /** 系统暂停了录音通道，待恢复。 */
        val systemSilenced: Boolean = false,
    ) {
        /** 录音中、暂停、保存中都算。 */
        val active: Boolean get() = status != Status.IDLE
    }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()

    @Volatile var current: Snapshot = Snapshot()
        private set

    fun set(s: Snapshot) {
        current = s
        main.post { listeners.forEach { runCatching { it(s) } } }
    }

    /** 在最新快照上原子更新再发布。 */
    fun update(f: (Snapshot) -> Snapshot) = synchronized(this) { set(f(current)) }

    /** 注册监听并立即投递当前值（listener 在主线程）。 */
    fun addListener(l: (Snapshot) -> Unit) {
        listeners.add(l)
        val snap = current
        main.post { runCatching { l(snap) } }
    }

    fun removeListener(l: (Snapshot) -> Unit) { listeners.remove(l) }
}
