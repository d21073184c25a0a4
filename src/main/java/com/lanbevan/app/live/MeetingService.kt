/*
 * Records a meeting in a foreground service and hands each finished audio segment to LiveStore as
 * an upload task, which a single background worker drains through LiveUploader and LiveFinish.
 * Intents built by the companion carry start, end and sync commands. onStartCommand makes the
 * service foreground first, then registers the meeting on a thread or ends it on another thread,
 * or just wakes the worker. The volatile flags engine, starting, stopping and workerRunning are
 * the shared state: the service stops itself only when all four say idle and no work remains.
 * Recorder callbacks and thread results are posted to the main handler before they end the meeting
 * or rebuild the one ongoing notification from MeetingState and LiveStore.
 */
package com.lanbevan.app.live

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.core.SegmentWriter
import com.lanbevan.app.core.SilenceWatch
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.Storage
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.rec.RecordService
import com.lanbevan.app.rec.RecorderEngine
import com.lanbevan.app.rec.RecorderState
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 开会录音前台服务：录音、切段，并由单独的工作线程上传分段、收尾。
 */
class MeetingService : Service(), RecorderEngine.Listener, SegmentWriter.Listener {

    /**
     * Builds and sends command intents. starter and firstSegSec are mutable, so the way the
     * service is launched and the first-segment cap can be swapped out.
     */
    companion object {
        private const val TAG = "MeetingService"

        const val ACTION_START = "com.kaihui.app.meet.START"
        const val ACTION_END = "com.kaihui.app.meet.END"
        const val ACTION_SYNC = "com.kaihui.app.meet.SYNC"
        const val EXTRA_TITLE = "title"
        const val EXTRA_REASON = "reason"

        /** 网页关闭会议链接后结束会议时给出的原因 */
        const val LINK_CLOSED =
            "链接已在网页关闭，录音已停止"

        /** 首段时长（秒） */
        const val FIRST_SEG_SEC = 120
        /**
         * Sent to the server as the requested segment length, and used instead of any server value
         * outside 1..3600 seconds.
         */
        const val DEFAULT_SEG_SEC = 300

        /** 一场会的录音时长上限（4 小时），到了自动结束 */
        const val MAX_RECORD_MS = 4L * 3_600_000L

        /** 服务是否在运行 */
        @Volatile
        var running = false
            /**
             * Set in onCreate and cleared in onDestroy. refreshNotification checks it so that late
             * posts never notify after destruction.
             */
            internal set

        /** 启动服务用的函数，可替换 */
        internal var starter: (Context, Intent) -> Unit =
            { c, i -> ContextCompat.startForegroundService(c, i) }

        /** 首段时长（秒）的上限，可替换 */
        internal var firstSegSec = FIRST_SEG_SEC

        /**
         * The title extra is only added when non-null, so a START without a title reaches
         * startMeeting as null.
         */
        fun intent(ctx: Context, action: String, title: String? = null): Intent {
            val i = Intent(ctx, MeetingService::class.java).setAction(action)
            if (title != null) i.putExtra(EXTRA_TITLE, title)
            return i
        }

        /** 把指令发给服务。起不来返回 false，调用方自己兜底 */
        fun send(ctx: Context, action: String, title: String? = null): Boolean = try {
            // Any exception from starter, such as the platform refusing a foreground start, is
            // logged and reported as false.
            starter(ctx, intent(ctx, action, title))
            true
        } catch (e: Exception) {
            Log.w(TAG, "开会服务起不来：$action", e)
            false
        }

        fun start(ctx: Context, title: String?) = send(ctx, ACTION_START, title)
        /**
         * Same try/catch as send, written out so EXTRA_REASON can be added. An absent reason
         * becomes an empty string, which afterStopped treats as "no alert".
         */
        fun end(ctx: Context, reason: String? = null): Boolean = try {
            starter(ctx, intent(ctx, ACTION_END).apply { if (reason != null) putExtra(EXTRA_REASON, reason) })
            true
        } catch (e: Exception) {
            Log.w(TAG, "开会服务起不来：$ACTION_END", e)
            false
        }
        fun sync(ctx: Context) = send(ctx, ACTION_SYNC)

        /** 服务器给的段时长；不在 1..3600 秒之内就用默认值 */
        fun segSecOf(server: Int) = if (server !in 1..3600) DEFAULT_SEG_SEC else server
    }

    /**
     * The start, end and upload threads and the recorder callbacks all post here, so flag changes
     * and endMeeting calls run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null only while recording; it is assigned only after eng.start() succeeds.
     */
    @Volatile private var engine: RecorderEngine? = null
    /**
     * Kept so the end thread can read how many segments were emitted.
     */
    @Volatile private var writer: SegmentWriter? = null
    /**
     * An empty string means no meeting; onSegment drops segments then.
     */
    @Volatile private var mid = ""
    /** 本场会允许的最多段数，会议开始时由服务器给出 */
    @Volatile private var maxSegs = LiveApi.DEFAULT_MAX_SEGS
    /**
     * True while LiveApi.start is in flight. Both flags make startMeeting and endMeeting ignore
     * new requests.
     */
    @Volatile private var starting = false
    @Volatile private var stopping = false
    /**
     * Guards the single upload thread. workerStop is set by onTimeout and onDestroy and cleared
     * only by ensureWorker.
     */
    @Volatile private var workerRunning = false
    @Volatile private var workerStop = false

    /**
     * Not reference-counted, so one release frees it however often acquireWake ran.
     */
    private var wake: PowerManager.WakeLock? = null
    /**
     * Registered only on API 29 and later.
     */
    private var recCallback: AudioManager.AudioRecordingCallback? = null

    /**
     * Makes the segment-limit and 4-hour auto-ends call endMeeting once per meeting; reset after
     * each successful engine start.
     */
    private var autoEndAsked = false
    /** 本场会已提醒过一次「没有收到声音」；恢复收音后复位 */
    private var mutedAlerted = false
    /**
     * Generic alerts get ids 21000..21999, e.g. seq 1003 gives 21003, so ids repeat after 1000
     * alerts.
     */
    private var alertSeq = 0
    /** 已因网页关闭链接而要求结束的会，不重复触发 */
    private val stopAsked = HashSet<String>()

    /**
     * Picks the foreground service type in goForeground.
     */
    private val FG_MIC = 1
    private val FG_SYNC = 2

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    /**
     * A null intent, as on a sticky restart, yields an empty action and so only resumes the
     * worker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action.orEmpty()

        // 空闲时先挂上前台；挂不上就收场
        if (engine == null && !starting && !stopping) {
            // Only an idle service needs to go foreground here; START asks for the microphone
            // type, END and SYNC for data sync.
            if (!goForeground(if (action == ACTION_START) FG_MIC else FG_SYNC)) {
                // The start-error snapshot is set only when the failed command was START.
                if (action == ACTION_START) MeetingState.set(MeetingState.Snapshot(
                    startError = "没能开始录音：请打开「开会纪要」，允许使用麦克风后再试",
                ))
                // The reminder is detached, not removed, so it stays after the service stops.
                releaseWake()
                stopForeground(STOP_FOREGROUND_DETACH)
                // Returns non-sticky so the system does not relaunch a service that could not go
                // foreground.
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // END without a live meeting and SYNC both end up in ensureWorker.
        when (action) {
            ACTION_START -> startMeeting(intent?.getStringExtra(EXTRA_TITLE))
            ACTION_END -> endMeeting(intent?.getStringExtra(EXTRA_REASON).orEmpty())
            else -> ensureWorker() // ACTION_SYNC：只续上传，不动录音
        }

        // 还在录或还有活没干完，被系统杀了也要重新拉起来
        return if (engine != null || LiveStore.hasPendingWork() || LiveFinish.waitingForServer()) START_STICKY
        else START_NOT_STICKY
    }

    // ───────── 开会 ─────────

    private fun startMeeting(rawTitle: String?) {
        // A repeated START while busy only refreshes the notification; nothing is reported as an
        // error.
        if (engine != null || starting || stopping) {
            // 已经在开会或正在结束：只刷新通知
            refreshNotification()
            return
        }
        // Refuses while the separate recording screen has its own recording active.
        if (RecorderState.current.active) {
            failStart("「录音」页正在录音，先结束那段录音再开会")
            return
        }
        // An unfinished meeting still held in LiveStore blocks a new one until it is ended.
        val live = LiveStore.live()
        if (live != null) {
            failStart("上一场会（${live.title}）还没结束，先在「开会」页点「结束会议」")
            return
        }
        if (!RecordService.hasMicPermission(this)) {
            failStart("没有麦克风权限，请在 App 里允许")
            return
        }
        // 200 * 1024 * 1024 = 209,715,200 bytes of free space are required.
        if (Storage.freeBytes(this) < 200L * 1024 * 1024) {
            failStart("手机存储空间不足 200MB，清理后再开会")
            return
        }
        val prefs = Prefs(this)
        if (!prefs.registered) {
            failStart("请先登录")
            return
        }
        val title = Naming.meetingTitle(rawTitle, System.currentTimeMillis())

        // Set before the thread starts, so a second START or an END arriving meanwhile is ignored,
        // and the notification shows the registering text.
        starting = true
        MeetingState.set(MeetingState.Snapshot(starting = true))
        refreshNotification()

        // Server and token are read on the main thread and captured by the thread.
        val server = prefs.server
        val token = prefs.token
        thread(name = "meet-start") {
            // runCatching turns any failure, network or HTTP, into a Result that afterStart
            // handles back on the main thread.
            val res = runCatching { LiveApi.start(server, token, title, DEFAULT_SEG_SEC, Account.deviceName()) }
            main.post { afterStart(title, res) }
        }
    }

    /**
     * Runs on the main thread. It clears starting, saves the meeting, builds writer and engine,
     * and rolls back if recording cannot start.
     */
    private fun afterStart(title: String, res: Result<LiveApi.Started>) {
        starting = false
        // The return inside getOrElse leaves afterStart itself after the failure is reported.
        val started = res.getOrElse { e ->
            // 401 时试着续一次登录，结果不影响这次的报错
            if (e is ApiException && e.code == 401 && e !is Account.NotLoggedIn) runCatching { Account.renew(this) }
            failStart(startErrorOf(e))
            return
        }
        // A server value of 0 becomes 300 and 600 stays 600. firstSec is then min(120, 600) = 120,
        // but a 60-second server value gives a 60-second first segment too.
        val segSec = segSecOf(started.segSec)
        val firstSec = minOf(firstSegSec, segSec)

        val dir = Storage.meetingsDir(this)
        val meetingDir = File(dir, started.mid)
        val now = System.currentTimeMillis()

        // 本机只留着没结束的会
        LiveStore.meetings().filter { it.phase == Phase.ENDED }.forEach { LiveStore.forget(it.mid) }
        // Stored before the recorder starts, so the rollback below has a record to mark as ending.
        LiveStore.putMeeting(
            Meeting(
                mid = started.mid, title = title, viewUrl = started.viewUrl,
                qrUrl = started.qrUrl, segSec = segSec, startedAt = now,
                dir = meetingDir.absolutePath, phase = Phase.LIVE,
                firstSegSec = firstSec, maxSegs = started.maxSegs,
            )
        )
        // Kept for the message shown when onLimit ends the meeting.
        maxSegs = started.maxSegs

        // Segment lengths are passed as sample counts. This service receives the writer's
        // callbacks.
        val seg = SegmentWriter(
            meetingDir, RecorderEngine.SAMPLE_RATE,
            SegmentWriter.segSamplesOf(firstSec, RecorderEngine.SAMPLE_RATE),
            SegmentWriter.segSamplesOf(segSec, RecorderEngine.SAMPLE_RATE),
            started.maxSegs, this,
        )
        // The engine writes into seg using the audio source saved in preferences.
        val eng = RecorderEngine(
            seg, meetingDir,
            Prefs(this).audioSource,
            this,
        )

        // 录音起不来就回滚：会标成结束中，排一个收尾任务，删掉本地目录
        mid = started.mid
        // mid and writer are set before eng.start(), so a segment emitted right away is not
        // dropped by onSegment's empty-mid check.
        writer = seg
        try {
            eng.start()
        } catch (e: Exception) {
            // Rollback: the meeting is marked ENDING with zero segments and an END task with zero
            // segments is queued, so the uploader closes it like any other meeting.
            mid = ""
            writer = null
            val ts = LiveUploader.now()
            LiveStore.updateMeeting(started.mid) {
                it.copy(
                    phase = Phase.ENDING, totalSegs = 0, endedAt = ts,
                    endReason = "录音没开成：${e.message ?: "未知原因"}",
                    closedByWeb = true,
                )
            }
            LiveStore.addTask(
                LiveTask(
                    mid = started.mid, kind = TaskKind.END, n = 0, totalSegs = 0,
                    createdAt = ts, updatedAt = ts,
                )
            )
            // The local meeting directory is deleted because no audio was recorded.
            Storage.deleteOwned(this, meetingDir.absolutePath)
            failStart(e.message ?: "开始录音失败")
            return
        }
        // Only now does the service count as recording for onStartCommand, endMeeting and
        // maybeStop.
        engine = eng
        autoEndAsked = false
        mutedAlerted = false

        acquireWake()
        watchSystemSilencing(eng)
        MeetingState.set(MeetingState.Snapshot(recording = true, mid = started.mid))
        refreshNotification()
        // Starts or wakes the upload loop, which takes the segment tasks added by onSegment.
        ensureWorker()
    }

    /** 把开会失败的原因换成给人看的一句话 */
    private fun startErrorOf(e: Throwable): String = when {
        // NotLoggedIn is tested first; the check in afterStart shows it can also be an
        // ApiException.
        e is Account.NotLoggedIn -> "请先登录"
        e is ApiException && e.code == 401 -> "登录失效了，请重新登录后再开会"
        // A non-blank server message gets a version note appended; otherwise a generic update
        // prompt is shown.
        e is ApiException && e.code == 426 ->
            e.message?.takeIf { it.isNotBlank() }?.let { it + "（服务器不再收这个版本）" } ?: "请更新 App"
        e is ApiException -> "服务器没让开会：${e.message ?: "HTTP ${e.code}"}"
        e is IOException -> "连不上服务器，会议没开成（会议链接要服务器发）。检查网络后再点一次"
        else -> "会议没开成：${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Shared exit for every refused or failed start. It clears starting, alerts, and either keeps
     * uploading older work or lets the service stop.
     */
    private fun failStart(msg: String) {
        starting = false
        alert("没能开始开会", msg)
        MeetingState.set(MeetingState.Snapshot(startError = msg))
        if (LiveStore.hasPendingWork()) {
            // 还有没传完的，接着传
            ensureWorker()
        } else {
            maybeStop()
        }
    }

    // ───────── 结束 ─────────

    private fun endMeeting(reason: String) {
        // Ignored while a start or another end is in progress. With no live meeting it only
        // resumes uploads.
        if (stopping || starting) return
        val live = LiveStore.live() ?: run {
            ensureWorker()
            return
        }
        stopping = true
        // Captured before the thread starts. It is null when a live meeting survived a service
        // restart without a recorder, and then segments are recovered from files.
        val eng = engine
        // Marked ENDING at once, so LiveStore and the notification reflect the end while the
        // recorder drains.
        LiveStore.updateMeeting(live.mid) {
            it.copy(phase = Phase.ENDING, endedAt = LiveUploader.now(), endReason = reason)
        }
        MeetingState.update { it.copy(recording = false, stopping = true, mid = live.mid) }
        refreshNotification()

        // Stopping the engine and finishing can block, so they run off the main thread.
        thread(name = "meet-end") {
            try {
                // 没有引擎时从本地文件恢复分段
                if (eng != null) {
                    eng.stop()
                    // Waits up to 60 seconds for the engine to finish writing its last segment.
                    eng.awaitDone(60_000L)
                } else {
                    LiveRecovery.recoverSegments(live)
                }

                // 段数取写出的段数与待传任务里最大的序号
                val segs = LiveStore.tasks(live.mid).filter { it.kind == TaskKind.SEG }
                // For example, 7 segments emitted but tasks only up to n = 5 gives 7; after
                // recovery with no writer and tasks up to 9 gives 9.
                val total = maxOf(writer?.emitted ?: 0, segs.maxOfOrNull { it.n } ?: 0)
                // 还没传的最后一段标成 last
                segs.firstOrNull { it.n == total }?.let { t ->
                    LiveStore.updateTask(t.key) { if (it.state == TaskState.PENDING && !it.final) it.copy(final = true) else it }
                }
                // Each frame counts as 1024 samples, so for a rate R, 1000 frames give
                // 1,024,000,000 / R ms.
                val framesSum = segs.sumOf { it.frames }
                val ms = framesSum * 1024L * 1000L / RecorderEngine.SAMPLE_RATE
                // Clears interrupted, since this end now accounts for every segment.
                LiveStore.updateMeeting(live.mid) { it.copy(interrupted = false, totalSegs = total, recordedMs = ms) }

                val ts = LiveUploader.now()
                // The END task carries the final segment count.
                LiveStore.addTask(
                    LiveTask(
                        mid = live.mid, kind = TaskKind.END, n = 0, totalSegs = total,
                        createdAt = ts, updatedAt = ts,
                    )
                )
                // Wakes the upload loop so the new END task is picked up.
                LiveUploader.kick()

                LiveRecovery.assembleInto(this, live.mid)
            } catch (e: Exception) {
                Log.e(TAG, "结束会议时出错", e)
            } finally {
                // finally always posts afterStopped, so stopping is cleared even if the end steps
                // threw.
                main.post { afterStopped(reason) }
            }
        }
    }

    /**
     * Runs on the main thread after the end thread and resets all recording state, so a new
     * meeting may start.
     */
    private fun afterStopped(reason: String) {
        engine = null
        writer = null
        mid = ""
        stopping = false
        unwatchSystemSilencing()
        MeetingState.set(MeetingState.Snapshot())

        // An empty reason, as from a plain END command, shows no alert.
        if (reason.isNotEmpty()) alert("会议已自动结束", reason)

        // 录音已停，前台类型只留数据同步
        runCatching {
            // Calls startForeground again with the data-sync type, so the service no longer claims
            // the microphone while it only uploads; below API 29 nothing changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifications.ID_MEET, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }
        }
        refreshNotification()
        ensureWorker()
    }

    // ───────── 上传工作线程 ─────────

    /**
     * 单一工作线程。已在跑就只唤醒它；没活可干时它自己退出。
     */
    private fun ensureWorker() {
        // Only one upload thread exists at a time; an extra call merely kicks the uploader.
        if (workerRunning) {
            LiveUploader.kick()
            return
        }
        // Flags are set before the thread is created, so a second call right after sees
        // workerRunning.
        workerRunning = true
        workerStop = false
        acquireWake()
        thread(name = "meet-upload") { workLoop() }
    }

    private fun workLoop() {
        try {
            while (!workerStop) {
                // sweep returning true means something changed, so the notification is rebuilt.
                if (LiveFinish.sweep(this)) main.post { refreshNotification() }

                // A true result means work was done, so the loop goes again without sleeping.
                if (LiveUploader.runOnce(this)) {
                    main.post { refreshNotification() }
                    checkServerStop()
                    continue
                }

                checkServerStop()
                // Recording, registering or ending keeps the loop alive even with an empty queue.
                val live = engine != null || starting || stopping
                val signedIn = Prefs(this).registered
                // Otherwise the loop stays only while pending or server-awaited work exists and
                // the user is signed in.
                if (live || ((LiveStore.hasPendingWork() || LiveFinish.waitingForServer()) && signedIn)) {
                    // 睡到下一件该做的事，最多 5 秒
                    val now = LiveUploader.now()
                    // With ckEvery at 5000 ms, a wake due in 20 ms waits 50 ms and one due in 12 s
                    // waits 5000 ms. When signed out or nothing is scheduled, the wait is ckEvery.
                    minOf(5000L, LiveFinish.statusEveryMs).let { ckEvery ->
                        val wait = LiveStore.nextWakeAt()?.let { if (!signedIn) ckEvery else (it - now).coerceIn(50L, ckEvery) }
                            ?: ckEvery
                        LiveUploader.await(wait)
                    }
                    continue
                }
                // 没人在录，也没有能干的活：最后收一次尾再退出
                if (LiveFinish.sweep(this)) main.post { refreshNotification() }
                // Pending work with no sign-in cannot be sent, so the user is told once when the
                // loop exits.
                if (!signedIn && LiveStore.hasPendingWork()) {
                    // 没登录，剩下的段传不了，提醒一声
                    main.post {
                        alert(
                            "开会录音的分段暂停上传",
                            "登录失效了。重新登录后打开「开会纪要」，没传的段会接着传。",
                        )
                    }
                }
                // Leaves through finally, which clears workerRunning.
                return
            }
        } catch (e: Exception) {
            Log.e(TAG, "上传线程出错", e)
        } finally {
            // Cleared before maybeStop is posted, so maybeStop may start a fresh worker if more
            // work arrived.
            workerRunning = false
            main.post { maybeStop() }
        }
    }

    /**
     * Runs on the worker thread. stopAsked keeps one web-closed meeting from triggering endMeeting
     * again on each loop.
     */
    private fun checkServerStop() {
        val live = LiveStore.live() ?: return
        if (!live.closedByWeb || live.mid in stopAsked) return
        stopAsked.add(live.mid)
        // The end itself runs on the main thread, with the reason that afterStopped shows as an
        // alert.
        main.post { endMeeting(LINK_CLOSED) }
    }

    /**
     * Stops only when nothing records, starts, ends or uploads. Remaining work restarts the
     * worker, except after onTimeout set workerStop or when signed out.
     */
    private fun maybeStop() {
        if (engine == null && !starting && !stopping && !workerRunning) {
            if ((LiveStore.hasPendingWork() || LiveFinish.waitingForServer()) && !workerStop && Prefs(this).registered) {
                ensureWorker()
                return
            }
            refreshNotification()
            stopSelfSafely()
        }
    }

    /**
     * REMOVE takes the foreground notification away, unlike the DETACH used when going foreground
     * fails.
     */
    private fun stopSelfSafely() {
        releaseWake()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * 系统要求前台服务超时停止：停掉上传线程，没在录音就收场。
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Only the upload loop is stopped; a running recording keeps the service alive.
        Log.w(TAG, "前台服务超时，系统要求停止（type=$fgsType）")
        workerStop = true
        LiveUploader.kick()
        if (engine == null) stopSelfSafely()
    }

    override fun onDestroy() {
        // Cleared first so notification refreshes posted later do nothing.
        running = false
        workerStop = true
        LiveUploader.kick()
        // A non-null engine means the service is destroyed mid-recording; the engine is stopped
        // and a LIVE meeting is flagged interrupted.
        engine?.let { eng ->
            runCatching { eng.stop() }
            // 还在录着就被销毁：把进行中的会标成中断
            mid.takeIf { it.isNotEmpty() }?.let { live -> LiveStore.updateMeeting(live) { if (it.phase == Phase.LIVE) it.copy(interrupted = true) else it } }
            MeetingState.set(MeetingState.Snapshot())
        }
        engine = null
        writer = null
        releaseWake()
        unwatchSystemSilencing()
        super.onDestroy()
    }

    // ───────── 录音回调（RecorderEngine 线程，转主线程） ─────────

    override fun onSegment(seg: SegmentWriter.Segment) {
        // Read once, so an end clearing mid during this call does not mix meetings.
        val live = mid
        if (live.isEmpty()) return // 会已结束，段没有去处
        val ts = LiveUploader.now()
        // A non-empty uploadsStopped is the server's reason; its text is copied into the abandoned
        // task's error.
        val stopped = LiveStore.meeting(live)?.uploadsStopped.orEmpty()
        val task = LiveTask(
            mid = live, kind = TaskKind.SEG, n = seg.n,
            file = seg.file.absolutePath, bytes = seg.bytes,
            frames = seg.frames, startMs = seg.startMs, durMs = seg.durMs,
            sha256 = seg.sha256, final = seg.last,
            createdAt = ts, updatedAt = ts,
        )
        // 服务器已不再收这场会的录音：段直接记为放弃
        LiveStore.addTask(
            if (stopped.isNotEmpty()) task.copy(state = TaskState.ABANDONED, error = "服务器不再收这场会的录音：$stopped")
            else task
        )
        // For a segment starting at 120000 ms lasting 300000 ms, recordedMs becomes 420000.
        LiveStore.updateMeeting(live) { it.copy(recordedMs = seg.startMs + seg.durMs) }
        LiveUploader.kick()
        main.post { refreshNotification() }
    }

    // ───────── 上限 ─────────

    override fun onLimit() {
        // Posted so autoEndAsked and endMeeting are used only on the main thread.
        main.post {
            if (!autoEndAsked) {
                autoEndAsked = true
                endMeeting("已录满 $maxSegs 段，会议自动结束")
            }
        }
    }

    /**
     * Called repeatedly while recording; once elapsed passes 14,400,000 ms every call posts, and
     * autoEndAsked lets just the first one end the meeting.
     */
    override fun onLevel(db: Double, elapsedMs: Long) {
        MeetingState.update { it.copy(elapsedMs = elapsedMs, levelDb = db) }
        // 录满时长上限就自动结束，只触发一次
        if (elapsedMs >= MAX_RECORD_MS) {
            main.post {
                if (!autoEndAsked) {
                    autoEndAsked = true
                    endMeeting("已录满 4 小时，会议自动结束")
                }
            }
        }
    }

    /** 静音检测：更新状态和通知；没收到声音时只提醒一次，录音照常继续。 */
    override fun onSilence(state: SilenceWatch.State) {
        val warn = when (state) {
            SilenceWatch.State.OK -> RecorderState.Warning.NONE
            SilenceWatch.State.QUIET -> RecorderState.Warning.QUIET
            SilenceWatch.State.MUTED -> RecorderState.Warning.MUTED
        }
        MeetingState.update { it.copy(warning = warn) }
        // The notification and the one-time muted alert are handled on the main thread.
        main.post {
            refreshNotification()
            if (warn == RecorderState.Warning.MUTED && !mutedAlerted) {
                mutedAlerted = true
                alert(
                    "开会录音没有收到声音",
                    "可能正在通话，或者别的应用占用了麦克风。录音还在继续，占用结束后会自动恢复收音。",
                    notifId = Notifications.ID_ALERT_MUTED,
                )
            }
            // 恢复收音后，下次再没声音时重新提醒
            if (warn == RecorderState.Warning.NONE) mutedAlerted = false
        }
    }

    /**
     * Ends the meeting but keeps the segments already written for upload.
     */
    override fun onFatal(msg: String) {
        Log.e(TAG, "开会录音中断：$msg")
        main.post { endMeeting("录音意外中断（$msg），会议已自动结束；录到的部分照常上传") }
    }

    override fun onStorageLow() {
        main.post { endMeeting("手机存储空间快满了，会议已自动结束") }
    }

    // ───────── 通知 ─────────

    private fun buildNotification(): Notification {
        // Built from the MeetingState snapshot plus the current LiveStore meeting; the first
        // matching branch below decides the text.
        val snap = MeetingState.current
        val live = LiveStore.current()
        val b = NotificationCompat.Builder(this, Notifications.CH_MEET)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(Notifications.openApp(this, 30, Notifications.TAB_MEET))

        // Empty when there is no current meeting.
        val queue = live?.let { LiveView.queueLine(LiveStore.tasks(it.mid), LiveUploader.now()) }.orEmpty()

        when {
            snap.starting -> b.setContentTitle("正在开会…")
                .setContentText("正在向服务器登记会议")
            snap.recording -> {
                val title = live?.title
                val head = if (title != null) "开会中 · $title" else "开会中"
                b.setContentTitle(head)
                // Setting when to now minus elapsed makes the chronometer show recording time,
                // e.g. 90000 ms shows 1:30.
                b.setUsesChronometer(true).setShowWhen(true)
                    .setWhen(System.currentTimeMillis() - snap.elapsedMs)
                b.setContentText(
                    when {
                        // A system-silenced or muted state outranks the server-stop, quiet and
                        // queue texts.
                        snap.systemSilenced || snap.warning == RecorderState.Warning.MUTED ->
                            "⚠ 没有收到声音：可能在通话或麦克风被占用"
                        live?.uploadsStopped?.isNotEmpty() == true ->
                            "服务器已结束实时摘要；本机继续录，结束后整场会传到「记录」"
                        snap.warning == RecorderState.Warning.QUIET -> "声音很小，确认手机没被遮住"
                        queue.isEmpty() ->
                            "第一段 ${LiveView.durText(live?.firstSegSec ?: FIRST_SEG_SEC)}" +
                                "后上传，之后每 ${LiveView.durText(live?.segSec ?: DEFAULT_SEG_SEC)}一段"
                        else -> queue
                    }
                )
            }
            snap.stopping -> b.setContentTitle("正在结束会议…")
                .setContentText(queue)
            // A live meeting flagged interrupted has no recorder after a restart, so the user is
            // asked to end it.
            live != null && live.phase == Phase.LIVE && live.interrupted ->
                b.setContentTitle("开会录音已中断")
                    .setContentText("已切好的段在接着传 · 打开 App 点「结束会议」")
            else -> b.setContentTitle("正在上传开会录音")
                .setContentText(queue.ifEmpty { "收尾中" })
        }
        return b.build()
    }

    internal fun refreshNotification() {
        if (!running) return // 服务已销毁，不再发通知
        // Any failure to post is ignored.
        runCatching {
            // Same id ID_MEET as the foreground notification, so this replaces it in place.
            getSystemService(NotificationManager::class.java).notify(Notifications.ID_MEET, buildNotification())
        }
    }

    /**
     * Shown on the alert channel and cancelled when tapped. Callers may pass a fixed id, as the
     * muted alert does, so a repeat replaces it.
     */
    private fun alert(title: String, text: String, notifId: Int = 21000 + alertSeq++ % 1000) {
        val n = NotificationCompat.Builder(this, Notifications.CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(Notifications.openApp(this, 32, Notifications.TAB_MEET))
            .setAutoCancel(true)
            .build()
        runCatching { getSystemService(NotificationManager::class.java).notify(notifId, n) }
    }

    // ───────── 系统静音感知（API 29+） ─────────

    private fun watchSystemSilencing(eng: RecorderEngine) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return // Android 10 以下没有这个 API
        // Without an AudioManager nothing is watched.
        val am = getSystemService(AudioManager::class.java) ?: return
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                // A zero session id is skipped and nothing changes.
                val sid = eng.getAudioSessionId()
                if (sid == 0) return
                val mine = configs.firstOrNull { it.clientAudioSessionId == sid } ?: return
                val silenced = mine.isClientSilenced
                // State and notification are touched only when the silenced flag actually flips.
                if (silenced != MeetingState.current.systemSilenced) {
                    MeetingState.update { it.copy(systemSilenced = silenced) }
                    refreshNotification()
                }
            }
        }
        // Callbacks are delivered on the main handler.
        am.registerAudioRecordingCallback(cb, main)
        recCallback = cb
    }

    private fun unwatchSystemSilencing() {
        val cb = recCallback ?: return
        runCatching {
            getSystemService(AudioManager::class.java)?.unregisterAudioRecordingCallback(cb)
        }
        recCallback = null
    }

    // ───────── 唤醒锁 ─────────

    /**
     * 录音和上传期间保持 CPU 唤醒；录音上限之外再留一小时，到时自动释放。
     */
    private fun acquireWake() {
        // A lock already held is kept, so repeated calls do not stack locks.
        if (wake?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kaihui:meet").apply {
            setReferenceCounted(false)
            // Times out after 14,400,000 + 3,600,000 = 18,000,000 ms even if never released.
            acquire(MAX_RECORD_MS + 3_600_000L)
        }
    }

    private fun releaseWake() {
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        wake = null
    }

    // ───────── 杂项 ─────────

    /**
     * 挂上前台：开会用麦克风类型，其余用数据同步类型。
     * 挂不上时换一条提醒通知再试一次，并返回 false。
     */
    private fun goForeground(fg: Int): Boolean = try {
        // The microphone type is used only on API 30 and later for FG_MIC; a START on API 29 runs
        // with the data-sync type.
        val notif = buildNotification()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && fg == FG_MIC ->
                startForeground(Notifications.ID_MEET, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                startForeground(Notifications.ID_MEET, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else -> startForeground(Notifications.ID_MEET, notif)
        }
        true
    } catch (e: Exception) {
        Log.w(TAG, "开会前台服务挂不上（$fg）", e)
        // Retries startForeground with an alert-channel notification under the same id, so its
        // text stays visible; the retry's result is ignored and false is still returned.
        runCatching {
            val notif = NotificationCompat.Builder(this, Notifications.CH_ALERT)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle(if (fg == FG_MIC) "没能开始开会" else "开会录音的分段等打开 App 后接着传")
                .setContentText(
                    if (fg == FG_MIC) "请打开「开会纪要」，允许使用麦克风后再试"
                    else "打开「开会纪要」就会接着上传"
                )
                .setContentIntent(Notifications.openApp(this, 31, Notifications.TAB_MEET))
                .setAutoCancel(true)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifications.ID_MEET, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(Notifications.ID_MEET, notif)
            }
        }
        false
    }

    /**
     * The service cannot be bound; it works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
