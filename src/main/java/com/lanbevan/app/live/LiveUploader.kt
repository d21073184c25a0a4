/*
 * Uploads queued live-meeting tasks one at a time and turns each outcome into a new task state in
 * LiveStore. A worker blocks in await until a timeout or a kick, then calls runOnce, which expires
 * old tasks, claims the next due task, sends it through LiveApi and records the result. HTTP
 * errors are sorted by LiveRules.verdict into done, retry, permanent failure, stopping the
 * meeting's uploads, or a status lookup. Timeouts, network errors and other exceptions are retried
 * through retryOrDrop. kick and await share the lock and the kicked flag.
 */
package com.lanbevan.app.live

import android.content.Context
import android.util.Log
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.LiveApi
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException

/**
 * 上传引擎。调 LiveApi 上传一个任务、按 [LiveRules.verdict] 分流。
 */
object LiveUploader {
    private const val TAG = "LiveUploader"

    private val lock = Object()
    /**
     * Remembers a kick that came while no worker was waiting, so the next await returns at once;
     * it is only read or written under lock.
     */
    private var kicked = false

    /** 可注入的时钟（测试用）。 */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    fun now(): Long = clock()

    /** 叫醒在 [await] 里等着的 worker。 */
    fun kick() {
        // Kotlin's Any has no wait or notify, so lock is cast to java.lang.Object; notifyAll wakes
        // every waiter.
        synchronized(lock) { kicked = true; (lock as java.lang.Object).notifyAll() }
    }

    /**
     * worker 等下一个活——最多等 [ms] 毫秒，期间被 kick 就立刻返回。
     */
    @Throws(InterruptedException::class)
    fun await(ms: Long) {
        synchronized(lock) {
            // No wait happens if a kick is pending or ms is zero or negative; in every case the
            // flag is cleared, which consumes the pending kick.
            if (!kicked && ms > 0) (lock as java.lang.Object).wait(ms)
            kicked = false
        }
    }

    /**
     * 认领并上传一个任务。返回 true=有事做了，false=此刻没活。
     */
    fun runOnce(ctx: Context): Boolean {
        val now = now()
        // Expiry runs before the login check, so stale tasks are abandoned even while logged out.
        LiveStore.abandonExpired(now)
        val prefs = Prefs(ctx)
        if (prefs.token.isEmpty()) return false          // 没登录先不干活，队列不动
        val task = LiveStore.claimNext(now) ?: return false
        return try {
            when (task.kind) {
                TaskKind.SEG -> {
                    val f = File(task.file)
                    // A missing file fails the task without a network call; the early return skips
                    // the DONE update below.
                    if (!f.isFile) {
                        // 手机上的文件被清了：标失败。
                        LiveStore.updateTask(task.key) {
                            it.copy(state = TaskState.FAILED, error = "手机上的这一段文件不见了", updatedAt = now())
                        }
                        return true
                    }
                    LiveApi.putSeg(prefs.server, prefs.token, task.mid, task.n, task.sha256,
                        task.durMs, task.startMs, task.final, f)
                }
                TaskKind.END -> LiveApi.end(prefs.server, prefs.token, task.mid, task.totalSegs)
            }
            // Reached only when the call returned without throwing, and the code is stored as 200.
            LiveStore.updateTask(task.key) { it.copy(state = TaskState.DONE, error = "", code = 200, updatedAt = now()) }
            true
        } catch (e: ApiException) {
            // msg is the text stored on the task; the raw server message still feeds the verdict
            // and the stop reason.
            val msg = LiveRules.httpError(e.code, e.message ?: "")
            Log.w(TAG, "${task.key} HTTP ${e.code}")
            when (LiveRules.verdict(e.code, task.kind, e.message ?: "")) {
                LiveRules.Verdict.DONE -> LiveStore.updateTask(task.key) {
                    it.copy(state = TaskState.DONE, error = "", code = e.code, updatedAt = now())
                }
                LiveRules.Verdict.RETRY -> {
                    // One renewal is tried and any failure ignored; the task is retried either
                    // way, and the next runOnce reads a fresh Prefs.
                    if (e.code == 401 && e !is Account.NotLoggedIn) {
                        // token 失效：顺手续一次，失败也不管。
                        runCatching { Account.renew(ctx) }
                    }
                    retryOrDrop(task, msg, e.code)
                }
                LiveRules.Verdict.PERMANENT -> {
                    LiveStore.updateTask(task.key) { it.copy(state = TaskState.FAILED, error = msg, code = e.code, updatedAt = now()) }
                    // 426：在会议上记下。
                    if (e.code == 426) LiveStore.updateMeeting(task.mid) { it.copy(appTooOld = true) }
                }
                LiveRules.Verdict.STOP_UPLOADS -> {
                    // 标失败并停掉这场会的上传；优先用服务器给的原因。
                    LiveStore.updateTask(task.key) { it.copy(state = TaskState.FAILED, error = msg, code = e.code, updatedAt = now()) }
                    LiveStore.stopUploads(task.mid, e.message?.takeIf { it.isNotBlank() } ?: msg, now())
                }
                LiveRules.Verdict.CHECK_STATUS -> {
                    // 记 FAILED，再查 status 定因。
                    LiveStore.updateTask(task.key) { it.copy(state = TaskState.FAILED, error = msg, code = e.code, updatedAt = now()) }
                    checkStatusAfterGone(task.mid, prefs.server, prefs.token, msg)
                }
            }
            // Each handled outcome returns true, so the worker goes straight on to the next task.
            true
        } catch (e: InterruptedIOException) {
            Log.w(TAG, "${task.key} 超时", e)
            retryOrDrop(task, "服务器太久没回应，稍后自动重试", 0); true
        } catch (e: IOException) {
            Log.w(TAG, "${task.key} 网络错误", e)
            retryOrDrop(task, "网络不通，稍后自动重试", 0); true
        } catch (e: Exception) {
            Log.e(TAG, "${task.key} 上传异常", e)
            retryOrDrop(task, "上传出错，稍后自动重试", 0); true
        }
    }

    /**
     * 任务重试 vs 弃置。SEG 任务所在会议已停止上传（uploadsStopped 非空）时直接弃置，否则按规则重试。
     */
    private fun retryOrDrop(t: LiveTask, msg: String, code: Int) {
        // END tasks never look at the stop reason and keep retrying; a SEG task whose meeting is
        // missing gets an empty reason and retries too.
        val stop = if (t.kind == TaskKind.SEG) LiveStore.meeting(t.mid)?.uploadsStopped.orEmpty() else ""
        LiveStore.updateTask(t.key) {
            // For example, a SEG timeout on a meeting stopped with reason R becomes ABANDONED with
            // R in its error instead of being retried.
            if (stop.isEmpty()) LiveRules.retried(it, now(), msg, code)
            else it.copy(state = TaskState.ABANDONED,
                error = "服务器不再收这场会的录音：$stop", code = code, updatedAt = now())
        }
    }

    /**
     * 上传 404 后查 status 给出停流提示。网页关了记下并停流；
     * 其余情况用 status 给的原因（或 404 的说明）替掉原 HTTP 文案后停流。
     */
    private fun checkStatusAfterGone(mid: String, server: String, token: String, httpMsg: String) {
        // Every path stops the meeting's uploads; only a closed web link uses LINK_CLOSED and
        // returns early.
        var reason = httpMsg
        try {
            val info = LiveApi.status(server, token, mid)
            if (LiveView.isClosed(info)) {
                LiveStore.updateMeeting(mid) { it.copy(closedByWeb = true) }
                LiveStore.stopUploads(mid, LiveView.LINK_CLOSED, now())
                return
            }
            // A null reason from status keeps httpMsg.
            LiveView.uploadsEndedReason(info)?.let { reason = it }
        } catch (e: ApiException) {
            // Any other API code keeps the earlier reason.
            if (e.code == 404) reason = "服务器上找不到这场会了"
        } catch (e: Exception) {
            // A failed lookup is only logged, and uploads still stop with httpMsg.
            Log.w(TAG, "查 status 没成（$mid）", e)
        }
        LiveStore.stopUploads(mid, reason, now())
    }
}
