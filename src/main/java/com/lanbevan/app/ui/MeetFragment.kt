/*
 * Drives the meeting tab, showing exactly one of three screens: login, idle (start button plus a
 * recent-meetings list) or the live page for the meeting LiveStore.shown() returns. render()
 * rebuilds the chosen screen from MeetingState.current, LiveStore and a cached server status, and
 * is re-run by the two store listeners, by the main-thread poll and by every async result. Network
 * calls (status, recent list, ongoing pre-check, QR image) run on plain threads and post their
 * results back through the ui Handler, so the loading flags and caches change on the main thread.
 * Starting a meeting walks a fixed chain: ongoing-meeting check, microphone permission,
 * notification permission, battery tip, then MeetingService.start.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.R
import com.lanbevan.app.core.Levels
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentMeetBinding
import com.lanbevan.app.databinding.ItemSegBinding
import com.lanbevan.app.live.FullDecision
import com.lanbevan.app.live.LiveFinish
import com.lanbevan.app.live.LiveStore
import com.lanbevan.app.live.LiveTask
import com.lanbevan.app.live.LiveUploader
import com.lanbevan.app.live.LiveView
import com.lanbevan.app.live.Meeting
import com.lanbevan.app.live.MeetingService
import com.lanbevan.app.live.MeetingState
import com.lanbevan.app.live.Phase
import com.lanbevan.app.live.TaskKind
import com.lanbevan.app.live.TaskState
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.rec.RecordService
import com.lanbevan.app.rec.RecorderState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

/**
 * 「会议」Tab：未登录（只给「登录」） / 空闲（开会 + 最近会议） / 会议页（录音秒表 + 实时纪要）三屏。
 */
class MeetFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; b throws outside that window, so
     * posted callbacks and render read _b and bail out when it is null.
     */
    private var _b: FragmentMeetBinding? = null
    private val b get() = _b!!

    /**
     * Main-looper handler: the poll runs here and every background thread posts its result here,
     * which is why removeCallbacks(poll) is enough to stop polling.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val timeFmt = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
    private val hhmm = SimpleDateFormat("HH:mm", Locale.CHINA)

    // 服务器状态只留一份，statusMid 记着它是哪场会的。
    private var statusMid = ""
    /**
     * Last successful status; kept across failed polls and cleared only by dismissEnded.
     */
    private var status: LiveApi.Status? = null
    /**
     * Keeps at most one status request in flight; a poll tick that lands while one is running is
     * simply skipped.
     */
    private var statusLoading = false

    // 点「开始开会」后先查服务器有没有正在进行的会；查的时候按钮不可点。
    private var checking = false

    // 「最近会议」：服务器给的列表。mineLoaded 被清掉后，下次渲染空闲页会重新拉。
    private var mine: List<LiveApi.Mine> = emptyList()
    /**
     * Set after the first attempt, even a failed one, so render does not restart fetchMine on
     * every redraw; onResume and dismissEnded clear it to force a reload.
     */
    private var mineLoaded = false
    private var mineLoading = false
    /**
     * Null forces the next renderRecent to redraw, as onDestroyView does for a fresh view.
     */
    private var lastRecent: List<LiveApi.Mine>? = null

    // 二维码已加载的是哪个链接；加载失败就显示提示。
    private var qrFor = ""
    /**
     * Drives qrHint together with an empty qrUrl; reset whenever a new download starts.
     */
    private var qrFailed = false

    // 已经因为「链接在网页关闭」停过录音的会议，避免重复停。
    private val closedHandled = HashSet<String>()

    /** 申请了麦克风权限之后要做的事。 */
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) afterMic() else explainMicDenied() }

    /** 申请了通知权限（拒了也照样继续）。 */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> batteryTipThen { startNow() } }

    /**
     * Both listeners ignore their arguments because render re-reads all state itself.
     */
    private val stateListener: (MeetingState.Snapshot) -> Unit = { render() }
    private val storeListener: () -> Unit = { render() }

    // 轮询服务器状态。
    private val poll = object : Runnable {
        // Fetches, then re-posts itself, so startPolling gives one immediate tick and then one
        // every pollMs (15 s by default); fetchStatus returns early while no meeting is shown, but
        // the loop keeps ticking until removed.
        override fun run() {
            fetchStatus()
            ui.postDelayed(this, pollMs)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMeetBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.btnLogin.setOnClickListener { startActivity(Intent(requireContext(), AuthActivity::class.java)) }
        b.btnStart.setOnClickListener { tryStart() }
        b.btnEnd.setOnClickListener { confirmEnd() }
        b.btnCopy.setOnClickListener { copyLink() }
        b.btnShare.setOnClickListener { shareLink() }
        b.btnGoNotes.setOnClickListener { (activity as? MainActivity)?.select(R.id.tab_notes) }
        b.btnNewMeeting.setOnClickListener { dismissEnded() }
        b.liveNotice.setOnClickListener {
            // 「登录失效」那条在这里：没登录就去登录。
            if (!Prefs(requireContext()).registered) {
                startActivity(Intent(requireContext(), AuthActivity::class.java))
            }
        }
    }

    /**
     * Polling starts only when the tab is visible; onHiddenChanged takes over starting and
     * stopping it while the fragment stays started.
     */
    override fun onStart() {
        super.onStart()
        MeetingState.addListener(stateListener)
        LiveStore.addListener(storeListener)
        render()
        if (!isHidden) startPolling()
    }

    /**
     * Mirror of onStart: without removing the listeners, store changes would keep calling render
     * on a stopped fragment.
     */
    override fun onStop() {
        MeetingState.removeListener(stateListener)
        LiveStore.removeListener(storeListener)
        ui.removeCallbacks(poll)
        super.onStop()
    }

    /**
     * onStart has already rendered; this second render picks up the cleared mineLoaded and
     * refetches the recent list.
     */
    override fun onResume() {
        super.onResume()
        resumeBackgroundWork()
        // 每次回到前台都重读最近会议。
        mineLoaded = false
        render()
    }

    /**
     * Hidden tabs stop polling but keep listeners; showing again repeats the onResume work and
     * restarts the poll.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            ui.removeCallbacks(poll)
        } else {
            resumeBackgroundWork()
            render()
            startPolling()
        }
    }

    override fun onDestroyView() {
        // 视图没了：轮询回调和视图相关的缓存一起清掉。
        ui.removeCallbacks(poll)
        // Async results still in the handler queue find _b null and drop their view updates.
        _b = null
        // The new view starts empty, so both lists and the QR code must be rebuilt rather than
        // skipped as unchanged.
        lastRows = null
        lastRecent = null
        qrFor = ""
        super.onDestroyView()
    }

    /**
     * Removing first keeps a single poll chain, since onStart and onHiddenChanged can both call
     * this.
     */
    private fun startPolling() {
        ui.removeCallbacks(poll)
        ui.post(poll)
    }

    /** 回到前台时补上后台活：有待传的段或在等服务器、服务却没在跑，就拉起同步；有待交接的整场录音就起线程扫一遍。 */
    private fun resumeBackgroundWork() {
        // Nothing runs for a signed-out user; the application context is used because the service
        // and the sweep thread can outlive this fragment.
        val ctx = context ?: return
        val appCtx = ctx.applicationContext ?: return
        if (!Prefs(appCtx).registered) return
        if ((LiveStore.hasPendingWork() || LiveFinish.waitingForServer()) && !MeetingService.running) {
            MeetingService.sync(appCtx)
        }
        // The sweep runs on its own thread to keep disk or network work off the main thread.
        if (LiveFinish.handOffPending()) thread(name = "live-handoff") { LiveFinish.sweep(appCtx) }
    }

    // ----- 渲染 -----

    private fun render() {
        val binding = _b ?: return
        val ctx = context ?: return
        val st = MeetingState.current
        val shown = LiveStore.shown()
        val registered = Prefs(ctx).registered
        // 三屏只显示一屏：有会议记录显示会议页；没登录又没在开会显示登录；其余显示空闲页。
        val show = when {
            shown != null -> 2
            !registered && !st.busy -> 0
            else -> 1
        }
        binding.loginBox.visibility = if (show == 0) View.VISIBLE else View.GONE
        binding.idleBox.visibility = if (show == 1) View.VISIBLE else View.GONE
        binding.liveBox.visibility = if (show == 2) View.VISIBLE else View.GONE
        if (show == 1) renderIdle(st, registered)
        if (show == 2 && shown != null) renderLive(shown, st, registered)
    }

    /** 空闲页：开始按钮、说明文字、错误条，外加一份「最近会议」。 */
    private fun renderIdle(st: MeetingState.Snapshot, registered: Boolean) {
        val binding = _b ?: return
        // Disabled while a meeting is busy or the pre-check runs; for the label, starting takes
        // priority over checking.
        binding.btnStart.isEnabled = !st.busy && !checking
        binding.btnStart.text = when {
            st.starting -> "正在开会…"
            checking -> "正在检查…"         // 在查有没有正在进行的会
            else -> "开始开会"
        }
        binding.meetTitleBox.isEnabled = !st.busy
        binding.idleTip.text = when {
            st.starting -> "正在向服务器登记会议，拿到链接后马上开始录音…"
            checking -> "正在查这个账号有没有正在进行的会议…"
            else -> IDLE_TIP
        }
        binding.startError.text = st.startError
        binding.startError.visibility = if (st.startError.isEmpty()) View.GONE else View.VISIBLE
        // Only signed-in users load the list; a signed-out busy user sees whatever was last
        // loaded.
        if (registered && !mineLoaded) fetchMine()
        renderRecent()
    }

    /** 「最近会议」一列（最多 20 场）。条目没变就不动视图（lastRecent 记着上一次画的）。点了打开会议页面。 */
    private fun renderRecent() {
        val binding = _b ?: return
        // Redraws unless the list equals the last drawn one by value and the container holds that
        // many rows.
        if (lastRecent == mine && binding.recentList.childCount == mine.size) return
        lastRecent = mine
        binding.recentList.removeAllViews()
        for (m in mine.take(20)) {
            val row = ItemSegBinding.inflate(layoutInflater, binding.recentList, false)
            row.segName.text = m.title.ifEmpty { "（没有标题）" }
            // A meeting with startedAt 0 gets only "N 段"; otherwise e.g. "3月5日 14:30 · 4 段".
            val detail = listOfNotNull(
                m.startedAt.takeIf { it > 0 }?.let { timeFmt.format(Date(it)) },
                "${m.segments} 段",
            ).joinToString(" · ")
            row.segDetail.text = detail
            row.segDetail.visibility = View.VISIBLE
            // Unknown server statuses are shown as the raw string with the idle pill.
            val (word, pill) = when (m.status) {
                "ended" -> "已结束" to Pill.OK
                "ending" -> "收尾中" to Pill.BUSY
                "live" -> "进行中" to Pill.BUSY
                "closed" -> "已关闭" to Pill.IDLE
                else -> m.status to Pill.IDLE
            }
            pillOn(row.segState, word, pill)
            row.root.setOnClickListener { openUrl(m.viewUrl) }
            binding.recentList.addView(row.root)
        }
        binding.recentEmpty.visibility = if (mine.isEmpty()) View.VISIBLE else View.GONE
    }

    /** lastRows 是上一次画到屏上的段列表（没变就不动视图）。 */
    private var lastRows: List<LiveView.SegRow>? = null

    /**
     * Builds the live or ended page for one meeting m; the flags computed first decide the status
     * line, warnings, end button and meter, and the server status is only trusted when it belongs
     * to m.
     */
    private fun renderLive(m: Meeting, st: MeetingState.Snapshot, registered: Boolean) {
        val binding = _b ?: return
        val ctx = context ?: return
        fun Context.c(colorRes: Int) = ContextCompat.getColor(this, colorRes)
        // 只认这场会的服务器状态。
        val status = this.status?.takeIf { statusMid == m.mid }
        // Closed only counts while the meeting is LIVE, from either the local closedByWeb flag or
        // the server status.
        val closed = m.phase == Phase.LIVE && (m.closedByWeb || status?.let { LiveView.isClosed(it) } == true)
        val recording = st.recording && st.mid == m.mid && !closed
        // True when the meeting is still LIVE locally but the recorder is not on it, for example
        // after the process was killed mid-meeting.
        val needRecovery = m.phase == Phase.LIVE && !recording && !st.stopping && !closed

        binding.liveTitle.text = m.title
        // The running stopwatch is used only when the recorder is on this meeting; otherwise the
        // stored recordedMs.
        val shownMs = if (st.recording && st.mid == m.mid) st.elapsedMs else m.recordedMs
        binding.liveTimer.text = Naming.duration(shownMs)
        // Branch order sets priority: closed beats recording, which beats stopping, then
        // interrupted, then ended.
        when {
            closed -> {
                binding.liveStatus.text = "链接已在网页关闭"
                binding.liveStatus.setTextColor(ctx.c(R.color.bad))
            }
            recording -> {
                binding.liveStatus.text = "● 开会中"
                binding.liveStatus.setTextColor(ctx.c(R.color.rec))
            }
            st.stopping && st.mid == m.mid -> {
                binding.liveStatus.text = "正在结束会议…"
                binding.liveStatus.setTextColor(ctx.c(R.color.text_muted))
            }
            needRecovery -> {
                binding.liveStatus.text = "录音已中断"
                binding.liveStatus.setTextColor(ctx.c(R.color.bad))
            }
            else -> {
                binding.liveStatus.text = "已结束"
                binding.liveStatus.setTextColor(ctx.c(R.color.ok))
            }
        }
        binding.liveMeter.setLive(recording)
        // Levels are pushed only while recording, so the meter stops moving when recording ends.
        if (recording) binding.liveMeter.push(Levels.meter(st.levelDb))
        binding.liveMeter.visibility = if (m.phase == Phase.LIVE) View.VISIBLE else View.GONE

        // Up to three warning lines (server side, audio input, interruption); empty ones are
        // dropped before joining.
        val warns = listOf(
            when {
                closed -> "链接已在网页关闭，录音已停止。正在收尾。"
                m.phase == Phase.LIVE && m.uploadsStopped.isNotEmpty() ->
                    // 服务器停了实时摘要：说明原因
                    LiveView.stoppedBanner(m.uploadsStopped)
                else -> ""
            },
            when {
                recording && (st.systemSilenced || st.warning == RecorderState.Warning.MUTED) ->
                    "⚠ 没有收到声音：可能正在通话，或者别的应用占用了麦克风。录音还在继续，占用结束后会自动恢复收音。"
                recording && st.warning == RecorderState.Warning.QUIET ->
                    "声音一直很小：确认手机没有被遮住，离说话的人不要太远。"
                else -> ""
            },
            if (needRecovery)
                "录音被打断了（App 被系统关掉或手机重启过）。已切好的段会接着传；点「结束会议」收尾。"
            else "",
        ).filter { it.isNotEmpty() }.joinToString("\n")
        binding.liveWarn.text = warns
        binding.liveWarn.visibility = if (warns.isEmpty()) View.GONE else View.VISIBLE
        // Hidden while stopping or closed, since confirmEnd has nothing to do in those states.
        binding.btnEnd.visibility = if (m.phase == Phase.LIVE && !st.stopping && !closed)
            View.VISIBLE else View.GONE

        // 会议不在进行中：显示结束横幅和收尾情况。
        val tasks = LiveStore.tasks(m.mid)
        // Any phase other than LIVE shows the ended banner with its detail text.
        binding.endedBanner.visibility = if (m.phase != Phase.LIVE) View.VISIBLE else View.GONE
        if (m.phase != Phase.LIVE) binding.endedDetail.text = endedDetail(m, tasks)

        // 二维码：qrUrl 变了才重新加载。
        if (m.qrUrl.isNotEmpty() && m.qrUrl != qrFor) loadQr(m.qrUrl)
        // The hint shows both when no QR link exists and when loadQr reported a failure.
        binding.qrHint.visibility = if (qrFailed || m.qrUrl.isEmpty()) View.VISIBLE else View.GONE
        binding.link.text = m.viewUrl

        // 条幅：版本太旧 / 登录失效 / 服务器转写暂停。
        val notice = buildList {
            if (m.appTooOld) add("服务器不再收这个版本的 App，请更新 App。")
            if (!registered) add("登录失效了：没传的段会在重新登录后接着传。点这里登录 ›")
            if (status?.transcriptionPaused == true) {
                // A blank reason gives no parentheses at all.
                val why = status.pausedReason.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()
                add("服务器转写暂停中$why：段照常上传，恢复后自动出摘要。")
            }
        }
        binding.liveNotice.text = notice.joinToString("\n")
        binding.liveNotice.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE

        // rows is compared by value with lastRows, which null forces to rebuild; the current time
        // is passed in, so rows can change from one poll to the next with no new data.
        val rows = LiveView.rows(tasks, status, LiveUploader.now())
        if (rows != lastRows) {       // 没变就不重建，免得列表抖
            lastRows = rows
            binding.segList.removeAllViews()
            for (s in rows) {
                val row = ItemSegBinding.inflate(layoutInflater, binding.segList, false)
                row.segName.text = "第 ${s.n} 段"
                row.segDetail.text = s.detail
                row.segDetail.visibility = if (s.detail.isEmpty()) View.GONE else View.VISIBLE
                pillOn(row.segState, s.label, s.pill)
                binding.segList.addView(row.root)
            }
        }
        binding.segEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

        // Without a server summary, the placeholder depends on whether any segment row exists yet.
        val latest = LiveView.latest(status)
        if (latest != null) {
            binding.latestTitle.text = "最新一段（第 ${latest.n} 段 · 第 ${latest.fromMin}–${latest.toMin} 分钟）"
            binding.latestBody.text = LiveView.plain(latest.md)
        } else {
            binding.latestTitle.text = "最新一段"
            binding.latestBody.text = if (rows.isEmpty())
                "第一段录满 ${LiveView.durText(m.firstSegSec)}后上传，几分钟后这里出摘要。"
            else "段已经在服务器上，摘要出来后显示在这里。"
        }
        // A missing or blank overall summary falls back to "还没有摘要。".
        binding.overallBody.text = status?.overallMd?.takeIf { it.isNotBlank() }
            ?.let { LiveView.plain(it) } ?: "还没有摘要。"
    }

    /** 结束页的说明：结束原因 + 段的上传情况 + 整场录音的去向。 */
    private fun endedDetail(m: Meeting, tasks: List<LiveTask>): String {
        // Lines are appended in a fixed order: end reason, server stop, pending uploads, failed
        // uploads, then exactly one line about the full recording.
        val parts = mutableListOf<String>()
        if (m.endReason.isNotEmpty()) parts.add(m.endReason)
        // inFlight counts segment tasks not yet terminal; failed counts FAILED and ABANDONED
        // segment tasks. Example: two uploading and one failed gives "还有 2 段在上传…" then "1
        // 段没传上实时页面".
        val inFlight = tasks.count { it.kind == TaskKind.SEG && !it.terminal }
        val failed = tasks.count { it.kind == TaskKind.SEG && (it.state == TaskState.FAILED || it.state == TaskState.ABANDONED) }
        // Skipped when the stop reason equals the end reason, so the same text does not appear
        // twice.
        if (m.uploadsStopped.isNotEmpty() && m.uploadsStopped != m.endReason) {
            parts.add("服务器提前结束了实时摘要（${m.uploadsStopped}），之后的段没有传")
        }
        if (inFlight > 0) parts.add("还有 $inFlight 段在上传（网络不通会自动重试，最多到结束后 30 分钟）")
        // Suppressed when the server stopped uploads, since that line already explains the missing
        // segments.
        if (failed > 0 && m.uploadsStopped.isEmpty()) parts.add("$failed 段没传上实时页面")
        // The full-recording line picks the first that applies: error, not yet assembled, no item,
        // then the server's decision.
        if (m.fullError.isNotEmpty()) parts.add(m.fullError)
        else if (!m.assembled) parts.add("正在把整场录音整理好…")
        else if (m.fullItemId.isEmpty()) parts.add("这场会没有录到声音，没有整场录音")
        else when (m.fullDecision) {
            FullDecision.SERVER -> parts.add("整场录音已由服务器合成，完整纪要稍后在「记录」里")
            // UPLOAD has two wordings depending on whether the phone's copy has already been
            // handed off.
            FullDecision.UPLOAD -> if (m.fullHandedOff)
                parts.add("服务器那边不全，整场录音已从手机上传，完整纪要稍后在「记录」里")
            else parts.add("服务器那边不全，正在把手机里的整场录音传上去")
            FullDecision.MANUAL -> parts.add("服务器 45 分钟内没确认整场录音；「记录」里迟迟没有完整纪要的话，在那里点「上传整场」")
            else -> parts.add("等服务器确认整场录音…（手机里的整场录音已存进「记录」备用）")
        }
        return parts.joinToString("\n")
    }

    /**
     * Maps each of the four pill kinds to a background drawable and text colour; the when is
     * exhaustive, so a new Pill value must be added here.
     */
    private fun pillOn(tv: TextView, label: String, pill: Pill) {
        val ctx = tv.context
        val (bg, color) = when (pill) {
            Pill.IDLE -> R.drawable.bg_pill_idle to R.color.text_muted
            Pill.BUSY -> R.drawable.bg_pill_busy to R.color.busy
            Pill.OK -> R.drawable.bg_pill_ok to R.color.ok
            Pill.BAD -> R.drawable.bg_pill_bad to R.color.bad
        }
        tv.text = label
        tv.setBackgroundResource(bg)
        tv.setTextColor(ContextCompat.getColor(ctx, color))
    }

    // ----- 轮询 -----

    /** 拉一次服务器状态。失败就留着上一份不动。 */
    private fun fetchStatus() {
        // Polls only while a meeting is shown and the user is signed in.
        val ctx = context ?: return
        val appCtx = ctx.applicationContext ?: return
        val shown = LiveStore.shown() ?: return
        if (statusLoading || !Prefs(appCtx).registered) return
        statusLoading = true
        // mid is captured before the thread starts, so a reply is filed under the meeting it was
        // asked for even if the shown meeting changes.
        val mid = shown.mid
        thread(name = "live-status") {
            // Any exception becomes null, which leaves the previous status untouched.
            val st = runCatching {
                Prefs(appCtx).let { LiveApi.status(it.server, it.token, mid) }
            }.getOrNull()
            ui.post {
                // The loading flag is cleared on failure too, so the next tick retries.
                statusLoading = false
                if (st != null) {
                    status = st
                    statusMid = mid
                    // Server-side actions (stop recording, stop uploads) run before the redraw
                    // that shows the new status.
                    onServerStatus(mid, st)
                    render()
                }
            }
        }
    }

    /** 拉一次「最近会议」。失败就留着上一份列表。 */
    private fun fetchMine() {
        // The recent list is fetched without checking sign-in here; renderIdle only calls it for
        // registered users.
        val ctx = context ?: return
        val appCtx = ctx.applicationContext ?: return
        if (mineLoading) return
        mineLoading = true
        thread(name = "live-mine") {
            val result = runCatching {
                Prefs(appCtx).let { LiveApi.mine(it.server, it.token) }
            }
            ui.post {
                mineLoading = false
                mineLoaded = true
                // A failure keeps the old list but still counts as loaded, so there is no retry
                // until mineLoaded is cleared.
                result.onSuccess { mine = it }
                renderRecent()
            }
        }
    }

    /** 后台下载并解码二维码；期间链接换了就丢掉结果。 */
    private fun loadQr(url: String) {
        // qrFor is set before downloading, so render does not start a second load for the same
        // link.
        qrFor = url
        qrFailed = false
        _b?.qr?.setImageDrawable(null)
        thread(name = "live-qr") {
            val bmp: Bitmap? = runCatching {
                val bytes = LiveApi.qrPng(url)
                // decodeByteArray returns null for bytes it cannot decode, which is handled below
                // as a failure.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
            ui.post {
                // Drops the result if another link started loading meanwhile.
                if (qrFor != url) return@post
                val binding = _b ?: return@post
                if (bmp != null) binding.qr.setImageBitmap(bmp) else qrFailed = true
                binding.qrHint.visibility = if (qrFailed) View.VISIBLE else View.GONE
            }
        }
    }

    /** 按服务器状态处理本机这场进行中的会：链接在网页关了就停录；服务器停了实时摘要而本机还在传，就停上传。 */
    private fun onServerStatus(mid: String, st: LiveApi.Status) {
        // Acts only on a meeting that is still LIVE locally.
        val ctx = context ?: return
        val shown = LiveStore.meeting(mid) ?: return
        if (shown.phase != Phase.LIVE) return
        if (LiveView.isClosed(st)) {
            // add returns false when the mid is already recorded, so end is requested once per
            // meeting; if end reports false, the mid is removed so the next poll tries again.
            if (closedHandled.add(mid) && !MeetingService.end(ctx, MeetingService.LINK_CLOSED)) {
                closedHandled.remove(mid)      // 停录失败：下次轮询再试
            }
            return
        }
        // A null reason means uploads continue and nothing is done.
        val gone = LiveView.uploadsEndedReason(st) ?: return
        // Runs only the first time; once uploadsStopped is set locally, later polls skip it. The
        // store work runs off the main thread, then kick is called.
        if (shown.uploadsStopped.isEmpty()) thread(name = "live-stop-uploads") {
            LiveStore.stopUploads(mid, gone, LiveUploader.now())
            LiveUploader.kick()
        }
    }

    // ----- 开始 -----

    private fun tryStart() {
        // A busy meeting or a running pre-check ignores repeated taps.
        val ctx = context ?: return
        if (MeetingState.current.busy || checking) return   // checking：正在检查，不许重复点开始
        if (!Prefs(ctx).registered) {
            startActivity(Intent(ctx, AuthActivity::class.java))
            return
        }
        // 「录音」页正在录音：麦克风只有一个，先让用户去那边结束。
        if (RecorderState.current.active) {
            MaterialAlertDialogBuilder(ctx).setTitle("正在录音")
                .setMessage("「录音」页正在录一段音。麦克风只有一个：先在「录音」页结束那段录音，再开会。")
                .setPositiveButton("知道了", null).show()
            return
        }
        // Every path that reaches the recorder passes through the ongoing-meeting check first.
        checkOngoingThen { afterOngoingCheck() }
    }

    /** 点开会后先问服务器这个账号有没有正在进行的会：有的话让用户选打开那场还是另开一场。
     *  查询失败就直接往下开。 */
    private fun checkOngoingThen(then: () -> Unit) {
        // checking disables the start button via render until the reply arrives.
        val ctx = context ?: return
        val appCtx = ctx.applicationContext ?: return
        checking = true
        render()    // 让按钮显示「正在检查…」
        thread(name = "live-precheck") {
            val mine = runCatching {
                // The extra true argument is passed only on this pre-check call.
                Prefs(appCtx).let { LiveApi.mine(it.server, it.token, true) }
            }.getOrNull()
            ui.post {
                checking = false
                render()
                if (_b == null) return@post     // 视图已经没了：不再弹对话框
                // A failed query gives null and the start goes ahead, as does a list with no live
                // or ending meeting.
                val ongoing = mine?.firstOrNull { it.status == "live" || it.status == "ending" }
                if (ongoing == null) then() else askAboutOngoing(ongoing, then)
            }
        }
    }

    /**
     * "Open" leaves the start chain; only the neutral button continues to then().
     */
    private fun askAboutOngoing(m: LiveApi.Mine, then: () -> Unit) {
        val ctx = context ?: return
        // Example: a start time of 09:05 adds "（09:05 开始）"; startedAt 0 adds nothing.
        val time = if (m.startedAt > 0) "（${hhmm.format(Date(m.startedAt))} 开始）" else ""
        MaterialAlertDialogBuilder(ctx).setTitle("已经有一场会在进行")
            .setMessage("本账号有一场正在进行的会议「${m.title.ifEmpty { "没有标题" }}」$time")
            .setPositiveButton("打开看页") { _, _ -> openUrl(m.viewUrl) }
            .setNeutralButton("另开一场") { _, _ -> then() }
            .setNegativeButton("取消", null).show()
    }

    /** 查完正在进行的会之后：还空闲就要麦克风权限，有了再往下走。 */
    private fun afterOngoingCheck() {
        val ctx = context ?: return
        // Checked again because a meeting may have started during the async pre-check.
        if (MeetingState.current.busy) return
        if (!RecordService.hasMicPermission(ctx)) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        afterMic()
    }

    /** 麦克风到手 → 通知权限。拒了也不拦开会。 */
    private fun afterMic() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; its callback continues
        // whether granted or not.
        val ctx = context ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        batteryTipThen { startNow() }
    }

    /** 开会前提示关掉电池优化，只弹一次；已经放行了就不弹。 */
    private fun batteryTipThen(then: () -> Unit) {
        // The tip shows at most once, since the flag is saved before the dialog appears.
        val ctx = context ?: return
        val prefs = Prefs(ctx)
        if (prefs.batteryTipShown || SystemSettings.ignoringBattery(ctx)) {
            then()
            return
        }
        prefs.batteryTipShown = true
        MaterialAlertDialogBuilder(ctx).setTitle("开长会前，建议关掉电池优化")
            .setMessage("不少手机会在后台把录音掐掉。关掉「电池优化」后，锁屏、切到别的 App 也能一直录、一直传。\n\n" +
                "以后也可以在「我的」里设置。")
            .setPositiveButton("先开始开会") { _, _ -> then() }
            .setNeutralButton("去关闭") { _, _ ->
                SystemSettings.requestIgnoreBattery(ctx)
            }
            .show()
    }

    /**
     * The title may be null when the field has no text; a false return from start only shows a
     * toast, and the button can be pressed again.
     */
    private fun startNow() {
        val ctx = context ?: return
        val title = b.meetTitle.text?.toString()
        // 先把会议状态清回空白，再起服务。
        MeetingState.set(MeetingState.Snapshot())
        if (!MeetingService.start(ctx, title)) {
            toast("没能开始开会，请再点一次")
        }
    }

    /**
     * Shown whenever the permission request returns denied; the settings button opens this app's
     * system details page.
     */
    private fun explainMicDenied() {
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx).setTitle("需要麦克风权限")
            .setMessage("没有麦克风权限就录不了音。可以去系统设置里给「开会纪要」打开麦克风。")
            .setPositiveButton("去设置") { _, _ -> SystemSettings.openAppDetails(ctx) }
            .setNegativeButton("取消", null).show()
    }

    // ----- 结束 -----

    private fun confirmEnd() {
        // Only a shown LIVE meeting can be ended, and not while it is starting or stopping.
        val ctx = context ?: return
        val m = LiveStore.shown() ?: return
        if (m.phase != Phase.LIVE) return      // 只结束进行中的会
        val st = MeetingState.current
        if (st.stopping || st.starting) return        // 正在停或正在登记时不弹确认
        val recording = st.recording && st.mid == m.mid
        // The dialog wording and duration differ for a running recording versus an interrupted
        // one.
        val dur = Naming.duration(if (recording) st.elapsedMs else m.recordedMs)
        MaterialAlertDialogBuilder(ctx).setTitle("结束会议？")
            .setMessage("${if (recording) "已开 " else "录音已中断，已录 "}$dur。\n" +
                "结束后停止录音；剩下的段传完后，服务器合成整场录音，稍后在「记录」里出完整纪要（服务器缺段时手机自动补传）。")
            .setPositiveButton("结束会议") { _, _ ->
                if (!MeetingService.end(ctx)) toast("没能结束，请再点一次")
            }
            .setNegativeButton("继续开会", null).show()
    }

    // ----- 小动作 -----

    private fun copyLink() {
        // An empty link copies nothing and shows no toast.
        val ctx = context ?: return
        val link = LiveStore.shown()?.viewUrl.orEmpty()
        if (link.isEmpty()) return
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("会议链接", link))
        toast("已复制链接")
    }

    /**
     * Sends the title and link as plain text; with no app able to receive it, falls back to
     * copying.
     */
    private fun shareLink() {
        val m = LiveStore.shown() ?: return
        if (m.viewUrl.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, m.title)
            .putExtra(Intent.EXTRA_TEXT, "「${m.title}」实时纪要（边开会边更新）：${m.viewUrl}")
        try {
            startActivity(Intent.createChooser(send, "分享会议链接"))
        } catch (e: ActivityNotFoundException) {
            copyLink()     // 没有能分享的应用：退成复制
        }
    }

    /**
     * Empty URLs are ignored; no browser gives a toast instead of a crash.
     */
    private fun openUrl(url: String) {
        if (url.isEmpty()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            toast("手机上没有浏览器能打开这个链接")
        }
    }

    /** 收起结束页，回到空闲页：已结束的会议从本机忘掉，其余标成已收起。 */
    private fun dismissEnded() {
        // A LIVE meeting cannot be dismissed; an ENDED one is removed from the store, any other
        // phase is kept but marked dismissed.
        val m = LiveStore.shown() ?: return
        if (m.phase == Phase.LIVE) return
        if (m.phase == Phase.ENDED) LiveStore.forget(m.mid)
        else LiveStore.updateMeeting(m.mid) { it.copy(dismissed = true) }
        // Per-meeting caches are cleared so the next meeting does not reuse this meeting's status,
        // QR code or rows.
        status = null
        statusMid = ""
        qrFor = ""
        qrFailed = false
        lastRows = null
        mineLoaded = false                          // 回空闲页：顺手重读最近会议
        _b?.meetTitle?.setText("")
        render()
    }

    /**
     * Uses the long duration; silently skipped once the fragment has no context.
     */
    private fun toast(msg: String) {
        val ctx = context ?: return
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * pollMs is read on every poll run, so a test that lowers it sees the change from the next
     * tick.
     */
    companion object {
        /** 空闲页的节奏提示。 */
        const val IDLE_TIP = "第一段 2 分钟后出摘要，之后每 5 分钟一段；录音不停，参会人扫码就能看。"

        /** 轮询服务器状态的间隔（毫秒）。 */
        @VisibleForTesting
        internal var pollMs = 15_000L
    }
}
