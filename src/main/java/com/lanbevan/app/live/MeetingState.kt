/*
 * Keeps one process-wide recording snapshot that writers replace through set or update, and that
 * listeners receive on the main thread. Each publish stores the value at once, then posts that
 * same snapshot to the listeners present when the post runs. A newly added listener is posted the
 * value current at registration.
 */
package com.lanbevan.app.live

import android.os.Handler
import android.os.Looper
import com.lanbevan.app.rec.RecorderState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 录制相关的运行时状态（进程内共享）。UI 订阅后随回调更新。
 * 监听回调统一在主线程回投，调用方可直接更新控件。
 */
object MeetingState {
    data class Snapshot(
        val starting: Boolean = false,    // 正在启动录音
        val recording: Boolean = false,   // 正在录
        val stopping: Boolean = false,    // 正在停止
        val mid: String = "",
        val elapsedMs: Long = 0L,
        /** 当前输入电平(dB)。 */
        val levelDb: Double = -90.0,
        /** 彩色分级提示。 */
        val warning: RecorderState.Warning = RecorderState.Warning.NONE,
        /** 系统暂停了录音通道，待恢复。 */
        val systemSilenced: Boolean = false,
        /** 非空=起录失败的原因。 */
        val startError: String = "",
    ) {
        /**
         * True in any of the three phases, so stopping alone still counts as busy.
         */
        val busy: Boolean get() = starting || recording || stopping
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets the posted loop iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()

    @Volatile var current: Snapshot = Snapshot()
        private set

    fun set(s: Snapshot) {
        current = s
        // runCatching keeps one throwing listener from stopping the rest.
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

    /** 仅测试：清空监听（跨测试隔离）。 */
    @androidx.annotation.VisibleForTesting
    internal fun clearListenersForTest() { listeners.clear() }
}
