/*
 * Holds pure decisions for LiveUploader: backoff timing, HTTP status handling, user messages and
 * the choice of the next task. Both pick and nextWakeAt ignore every task that is not PENDING.
 * retried puts a task back to PENDING with nextAt moved forward by backoffMs, so pick skips it
 * until that wait has passed.
 */
package com.lanbevan.app.live

import kotlin.math.min

/**
 * 纯决策规则——LiveUploader 的「该传什么、怎么走、失败等多久」。
 *
 * Android-free（无 Log/Context/HTTP），可在 JVM 上直接单测。
 */
object LiveRules {

    const val BACKOFF_FIRST_MS = 5_000L
    const val BACKOFF_MAX_MS = 60_000L
    /** 会议结束后的宽限时长，见 deadlineOf */
    const val END_GRACE_MS = 30L * 60_000L
    /** 指数退避：毫秒，封顶 BACKOFF_MAX_MS */
    fun backoffMs(failures: Int): Long {
        if (failures <= 0) return 0L
        // The delay doubles from 5 s: 5,000, 10,000, 20,000 and 40,000 ms, then 80,000 is capped
        // to 60,000. Capping the shift at 20 keeps the shifted value from overflowing a Long.
        val raw = BACKOFF_FIRST_MS shl (failures - 1).coerceAtMost(20)
        return min(BACKOFF_MAX_MS, raw)
    }

    // ---- 错误 → 动作映射 ----

    enum class Verdict {
        /** 成功：2xx，或 END 收到 410 */
        DONE,
        /** 可重试：按退避重排 */
        RETRY,
        /** 终态：重传也过不去 */
        PERMANENT,
        /** 全局停传：429 / 507，或 SEG 段号超出 */
        STOP_UPLOADS,
        /** SEG 收到 410 / 404：需查会议状态 */
        CHECK_STATUS,
    }

    /**
     * HTTP 状态码 → 决策。[kind] 区分 410 / 404 的处理（END 视为完成，SEG 需查状态）。
     */
    fun verdict(code: Int, kind: TaskKind, msg: String = ""): Verdict = when {
        // The order of branches matters: a 410 for END counts as done before the SEG rule, and the
        // 400 with "段号超出" must come before the general 400 retry.
        code in 200..299 -> Verdict.DONE
        kind == TaskKind.END && code == 410 -> Verdict.DONE
        kind == TaskKind.SEG && (code == 410 || code == 404) -> Verdict.CHECK_STATUS
        // 429 and 507 stop all uploads, for either task kind.
        code == 429 || code == 507 -> Verdict.STOP_UPLOADS
        kind == TaskKind.SEG && code == 400 && msg.contains("段号超出") -> Verdict.STOP_UPLOADS
        code == 400 || code == 401 || code == 408 -> Verdict.RETRY
        code >= 500 -> Verdict.RETRY
        else -> Verdict.PERMANENT               // 其它 4xx = 请求本身有问题，重传也过不去
    }

    /** 会议结束后再宽限 END_GRACE_MS；未结束（或无会议）则没有期限。 */
    fun deadlineOf(m: Meeting?): Long =
        if (m != null && m.endedAt > 0L) m.endedAt + END_GRACE_MS else Long.MAX_VALUE

    // ---- 优先级队列选取 ----

    /**
     * 选下一个要发的 task：按会议开始时间旧→新，同会议内 SEG<END、段号小→大。
     * 只选 PENDING 且 nextAt<=now。
     */
    fun pick(
        tasks: List<LiveTask>,
        meetingStart: (String) -> Long,
        now: Long,
    ): LiveTask? = tasks
        .asSequence()
        .filter { it.state == TaskState.PENDING && it.nextAt <= now }
        .sortedWith(
            compareBy<LiveTask>(
                { meetingStart(it.mid) },
                { it.mid },
                // 同会议：SEG(0) < END(1)
                { if (it.kind == TaskKind.SEG) 0 else 1 },
                { it.n },
            )
        )
        .firstOrNull()

    /**
     * PENDING 任务中最早的 nextAt；没有 PENDING 任务 → null。
     */
    fun nextWakeAt(tasks: List<LiveTask>): Long? =
        tasks.filter { it.state == TaskState.PENDING }.minOfOrNull { it.nextAt }

    // ---- 错误分类 → 任务重试态 ----

    /**
     * 退避重排一个任务：attempts+1、nextAt=now+backoff、记 error / 状态码，状态回 PENDING。
     * 返回更新后的 task。
     */
    fun retried(t: LiveTask, now: Long, error: String, code: Int): LiveTask {
        // attempts serves as the failure count for backoffMs, so the first retry waits 5 s.
        val a = t.attempts + 1
        return t.copy(
            attempts = a,
            error = error,
            code = code,
            updatedAt = now,
            nextAt = now + backoffMs(a),
            state = TaskState.PENDING,
        )
    }

    /** HTTP 错误码 → 给用户的中文原因；部分状态码优先用非空的 serverMsg。 */
    fun httpError(code: Int, serverMsg: String): String = when (code) {
        401 -> "登录失效了，请重新登录（登录后接着传）"
        404 -> "服务器上找不到这场会（或不是这个账号开的）"
        413 -> "这一段太大，服务器不收"
        426 -> "请更新 App（服务器不再收这个版本）"
        // Only 429, 507 and unlisted codes prefer a non-empty serverMsg; the other codes always
        // use the fixed text.
        429 -> serverMsg.ifEmpty { "开会额度用完了" }
        507 -> serverMsg.ifEmpty { "服务器磁盘不足" }
        409 -> "服务器上已经有内容不同的同一段，这段不再重传"
        410 -> "会议链接已结束或关闭，不再上传"
        else -> serverMsg.ifEmpty { "服务器返回 HTTP $code" }
    }
}
