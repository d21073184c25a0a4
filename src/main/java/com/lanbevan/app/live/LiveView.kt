/*
 * Turns the local upload queue and the server's latest status into rows and text for the
 * live-meeting screen. The segment list merges both sources by segment number, and local task
 * state takes priority over the server's. Other helpers build the queue summary line and pick the
 * newest summary. They also explain why the server stopped taking uploads and flatten summary
 * markdown to plain text. Nothing is kept between calls, so callers must pass in the current time
 * and status each time.
 */
package com.lanbevan.app.live

import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.ui.Pill

/**
 * 实时会议界面的派生值,全部是纯函数(只读)。
 * 输入只有两样:本地队列 tasks + 服务器最近一次拉回的 status。
 */
object LiveView {

    /** 链接在网页端被关闭、录音随之停止时的提示。 */
    const val LINK_CLOSED = "链接已在网页关闭，录音已停止"

    /** 服务器这一段处理到哪一步,贴条微标用。 */
    fun serverLabel(state: String): Pair<String, Pill> = when (state) {
        "failed" -> "失败" to Pill.BAD
        "summarized" -> "已出摘要" to Pill.OK
        "transcribing", "uploading", "transcribed", "summarizing" -> "转写中" to Pill.BUSY
        else -> "已传" to Pill.IDLE
    }

    /** 段列表的一行：段号、状态标签、配色、补充说明（可空）。 */
    data class SegRow(val n: Int, val label: String, val pill: Pill, val detail: String)

    /**
     * 每段一行——把"本机队列"和"服务器反馈"按段号拼在一起。
     * 取两边的并集:队列里有、服务器没回的段(还在路上)也得列上,不能静默不显示。
     */
    fun rows(tasks: List<LiveTask>, status: LiveApi.Status?, now: Long): List<SegRow> {
        // 同一段号有多条时,后出现的覆盖先出现的
        val byN = tasks.filter { it.kind == TaskKind.SEG }.associateBy { it.n }
        /**
         * A null status or null segment list gives an empty map, so rows then come from the queue
         * alone.
         */
        val bySt = status?.segments?.associateBy { it.n } ?: emptyMap()
        /**
         * Takes the union of both key sets, drops numbers of zero or below, and sorts them
         * ascending; for example, queue {3,4} and server {1,3} give rows 1, 3, 4.
         */
        return (byN.keys + bySt.keys).filter { it > 0 }.toSortedSet().map { n ->
            val t = byN[n]; val s = bySt[n]
            // Branch order matters. Any local UPLOADING, PENDING, FAILED or ABANDONED state hides
            // the server's view of that segment, while a DONE task falls through to the server
            // state or to 已传.
            when {
                t?.state == TaskState.UPLOADING -> SegRow(n, "上传中", Pill.BUSY, "")
                // Zero attempts means the upload was never tried, so no retry countdown is shown.
                t?.state == TaskState.PENDING && t.attempts == 0 -> SegRow(n, "待上传", Pill.BUSY, "")
                t?.state == TaskState.PENDING ->
                    SegRow(n, "待重传", Pill.BUSY, retryText(t, now))
                t?.state == TaskState.FAILED ->
                    SegRow(n, "失败", Pill.BAD, t.error)
                t?.state == TaskState.ABANDONED ->
                    SegRow(n, "没传上", Pill.BAD, t.error.ifEmpty { "服务器缺段时手机会补传整场录音" })
                s != null -> {
                    val (label, pill) = serverLabel(s.state)
                    SegRow(n, label, pill, if (s.state == "failed") s.error.ifEmpty { "服务器处理这一段时出错了" } else "")
                }
                else -> SegRow(n, "已传", Pill.IDLE, "")
            }
        }
    }

    /** "上次错误（nn 秒后重试）",倒计时已到则只有错误。 */
    fun retryText(t: LiveTask, now: Long): String {
        // Rounds the remaining milliseconds up to whole seconds: 1001 ms left gives 2, and an
        // overdue time gives 0, which drops the countdown.
        val left = ((t.nextAt - now + 999) / 1000).coerceAtLeast(0L)
        val err = t.error.ifEmpty { "上传没成功" }
        return if (left > 0) "$err（${left} 秒后重试）" else err
    }

    /**
     * 页顶队列状态一行:"已传 5/6 段 · 1 段没传上"。没有本地段队列时返回空串。
     */
    fun queueLine(tasks: List<LiveTask>, now: Long): String {
        val seg = tasks.filter { it.kind == TaskKind.SEG }
        if (seg.isEmpty()) return ""
        val done = seg.count { it.state == TaskState.DONE }
        val parts = mutableListOf("已传 $done/${seg.size} 段")
        // Only the retry that is due soonest is shown, so the line carries at most one countdown.
        seg.filter { it.state == TaskState.PENDING && it.attempts > 0 }
            .minByOrNull { it.nextAt }?.let { parts += retryText(it, now) }
        // FAILED and ABANDONED both count as not uploaded; six tasks with five DONE and one
        // ABANDONED give "已传 5/6 段 · 1 段没传上".
        val abandoned = seg.count { it.state == TaskState.FAILED || it.state == TaskState.ABANDONED }
        if (abandoned > 0) parts += "$abandoned 段没传上"
        return parts.joinToString(" · ")
    }

    /**
     * 页首"最新摘要"一小节:取有摘要的段里段号最大的那段,起止时间按分钟取整。
     */
    data class Latest(val n: Int, val fromMin: Long, val toMin: Long, val md: String)

    fun latest(status: LiveApi.Status?): Latest? {
        val s = status?.segments ?: return null
        val seg = s.filter { it.summaryMd.isNotBlank() }.maxByOrNull { it.n } ?: return null
        /**
         * The start is rounded down and the end rounded up to minutes: startMs 90000 and durMs
         * 60000 give minutes 1 to 3.
         */
        return Latest(seg.n, seg.startMs / 60_000, (seg.startMs + seg.durMs + 59_999) / 60_000, seg.summaryMd)
    }

    /** 自动停推的中文原因;未知代码原样返回。 */
    fun autoEndedLabel(code: String): String = when (code) {
        "quota" -> "开会额度用完了"
        "disk" -> "服务器磁盘不足"
        "maxHours" -> "到了时长上限"
        "idle" -> "长时间没有收到录音"
        else -> code
    }

    /** 服务器端是否已关闭这个链接。 */
    fun isClosed(s: LiveApi.Status): Boolean = s.status == "closed"

    /** 会话已结束 = 服务器不再收上传(主动结束/自动停推);链接已关闭或仍在进行时返回 null。 */
    fun uploadsEndedReason(s: LiveApi.Status): String? =
        if (isClosed(s)) null
        else s.autoEnded?.let { s.autoEndedNote.ifEmpty { autoEndedLabel(it) } }
            ?: if (s.status == "ended") "会议已在服务器上结束" else null

    /** [uploadsEndedReason] 的界面注脚。 */
    fun stoppedBanner(reason: String): String =
        "服务器已结束实时摘要（$reason）；本机继续录，结束后整场会传到「记录」"

    /**
     * Shows minutes only when the value divides evenly: 120 gives "2 分钟", while 90 and 0 stay in
     * seconds.
     */
    fun durText(sec: Int): String =
        if (sec > 0 && sec % 60 == 0) "${sec / 60} 分钟" else "$sec 秒"

    /**
     * 摘要原文 → 可读纯文本:标题转【】、列表点转圆点、去掉加粗标记、合并多余空行。
     */
    fun plain(md: String): String = md.lines()
        .joinToString("\n") { raw ->
            var line = raw.trimEnd()
            // Markers are detected on the left-trimmed text, so indented headings and bullets lose
            // their indentation while other lines keep it.
            val t = line.trimStart()
            line = when {
                // Every leading # is stripped whatever the heading level, so "## 结论" becomes 【结论】.
                t.startsWith("#") -> "【${t.trimStart('#').trim()}】"
                t.startsWith("- ") || t.startsWith("* ") -> "• ${t.substring(2).trim()}"
                else -> line
            }
            // Bold markers are removed after the conversion, including inside headings;
            // afterwards, runs of three or more newlines collapse to a single blank line.
            line.replace("**", "")
        }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}
