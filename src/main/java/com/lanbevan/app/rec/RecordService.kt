/*
 * Runs a foreground service that records one audio session at a time, driven by action intents
 * sent through the companion helpers and the notification buttons. Every command first puts the
 * service in the foreground. Start then writes a ledger placeholder and a session folder before
 * starting RecorderEngine. Stop hands packaging to a background thread, whose result comes back to
 * afterSaved on the main handler. The fields engine, item and saving together mark whether a
 * session is live or being saved, and RecorderState holds the shared snapshot that engine
 * callbacks update and the ongoing notification is rebuilt from.
 */
package com.lanbevan.app.rec

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import com.lanbevan.app.core.SilenceWatch
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.live.MeetingState
import com.lanbevan.app.upload.UploadService
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

/**
 * 前台录音服务。
 *
 * 播放/AI 云端都不在这里；这个进程只管录。录完马上把文件和台账交出去就退出。
 */
class RecordService : Service(), RecorderEngine.Listener {

    /**
     * The live engine. It is set only after a successful start and cleared in afterSaved or
     * onDestroy; with saving, it decides whether notifications refresh and whether idle commands
     * shut the service down.
     */
    private var engine: RecorderEngine? = null
    /**
     * Ledger entry for the current session, set together with engine; stopRecording captures it
     * before the finalize thread starts, so afterSaved works on that captured value.
     */
    private var item: Item? = null
    private var wake: PowerManager.WakeLock? = null
    private var recCallback: AudioManager.AudioRecordingCallback? = null
    /**
     * True from stopRecording until afterSaved runs; while set, pause, resume, another stop and a
     * new start all return early.
     */
    private var saving = false
    /**
     * Keeps the muted alert to one per silent stretch; reset when the silence state returns to OK
     * or a new recording starts.
     */
    private var mutedAlerted = false
    /**
     * Feeds alert's default id, giving ids 20000 to 24999 and wrapping after 5000 alerts.
     */
    private var alertSeq = 0

    /**
     * Engine callbacks and the finalize thread post here, so service fields and notifications are
     * handled on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---------- 入口 ----------

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or missing action becomes the empty string and falls to the else branch,
        // which only shuts down when nothing is recording.
        val action = intent?.action ?: ""
        // 先挂前台再说：只要是从 startForegroundService 拉起来的，5 秒内不调 startForeground
        // 系统就会直接 ANR 掉服务。哪怕后面立刻认定这条指令没用，也得先挂上通知，否则按停不了。
        if (!goForeground(action)) return START_NOT_STICKY

        when (action) {
            // Without the extra, the last project from Prefs is used; startRecording saves a
            // project back only when Naming.isProjectNo accepts it.
            ACTION_START -> startRecording(intent?.getStringExtra(EXTRA_PROJECT) ?: Prefs(this).lastProject)
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_STOP_SAVE -> stopRecording(urgent = false)
            ACTION_STOP_UPLOAD -> stopRecording(urgent = true)
            else -> if (engine == null) shutdown()
        }
        // Not sticky, so a killed process is not restarted; the RECORDING placeholder written at
        // start is what remains in the ledger.
        return START_NOT_STICKY
    }

    /**
     * 挂前台。挂不上时会抛异常。
     * 这里兜住：记下来，后面拒绝开录，明明白白告诉用户，不要闪退。
     */
    private fun goForeground(action: String): Boolean {
        // Built from the current RecorderState, so a pause or stop arriving mid-session keeps
        // showing that session rather than the idle text.
        val n = buildNotification()
        return try {
            // API 30 and above pass the microphone type explicitly; any exception from either call
            // is caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                    Notifications.ID_REC, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(Notifications.ID_REC, n)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "麦克风前台服务挂不上：$action", e)
            // 挂不上就别硬跑。提醒通知从服务上摘下来留着，stopSelf 后用户还看得到。
            runCatching {
                // The alert briefly becomes the foreground notification under the data-sync type
                // to satisfy the foreground start, then is detached below so it outlives the
                // service.
                val alert = NotificationCompat.Builder(this, Notifications.CH_ALERT)
                    .setSmallIcon(R.drawable.ic_stat_mic)
                    .setContentTitle("没能开始录音")
                    .setContentText("请打开「开会纪要」，允许使用麦克风后再试")
                    .setContentIntent(Notifications.openApp(this, 11, Notifications.TAB_RECORD))
                    .setAutoCancel(true)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(Notifications.ID_REC, alert, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(Notifications.ID_REC, alert)
                }
            }
            // DETACH leaves the alert posted instead of removing it with the service.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
            // False makes onStartCommand skip the action entirely.
            false
        }
    }

    // ---------- 录音流程 ----------

    private fun startRecording(project: String = "") {
        // A repeated start while recording or saving ignores the project argument.
        if (engine != null || saving) {
            // 重复点开始：只刷新通知
            refreshNotification()
            return
        }
        // Each failed precondition goes through fail, which alerts, resets RecorderState and stops
        // the service.
        if (MeetingState.current.busy) {
            fail("正在开会录音，结束会议后才能另外录音")
            return
        }
        if (!hasMicPermission(this)) {
            fail("没有麦克风权限，请在 App 里允许")
            return
        }
        // The threshold is 200 × 1024 × 1024 = 209,715,200 bytes.
        if (Storage.freeBytes(this) < 200L * 1024 * 1024) {
            fail("手机存储空间不足 200MB，清理后再录")
            return
        }

        val now = System.currentTimeMillis()
        // A 32-character hex token serves as both the ledger id and the session folder name.
        val token = UUID.randomUUID().toString().replace("-", "")
        val dir = File(Storage.sessionsDir(this), token).apply { mkdirs() }
        // 记住用户填的项目编号，下一次打开默认带上
        if (Naming.isProjectNo(project)) {
            Prefs(this).lastProject = project
        }

        // 先在台账占位，录音中途进程没了也有记录可查
        val rec = Item(
            id = token,
            kind = Kind.RECORD,
            name = Naming.recordingBase(now, project = project) + ".m4a",
            createdAt = now,
            session = dir.absolutePath,
            state = State.RECORDING,
        )
        // If the engine start below throws, this entry and the folder are both removed before fail
        // runs.
        Library.upsert(rec)

        // The engine writes raw AAC into the session folder; Finalizer later packages it into the
        // recordings folder.
        val e = RecorderEngine(File(dir, "audio.aac") , Prefs(this).audioSource, this)
        try {
            e.start()
        } catch (ex: Exception) {
            Library.remove(token)
            Storage.deleteOwned(this, dir.absolutePath)
            fail(ex.message ?: "开始录音失败")
            return
        }

        // Fields are set only after start succeeds, so a failed start leaves the service idle for
        // shutdown.
        engine = e
        item = rec
        mutedAlerted = false
        acquireWake()
        // Registers nothing below API 29.
        watchSystemSilencing(e)

        // Replaces any earlier snapshot, so level, elapsed time and warnings from a previous
        // session do not carry over.
        RecorderState.set(
            RecorderState.Snapshot(
                status = RecorderState.Status.RECORDING,
                itemId = token,
                startedAtMs = now,
            ),
        )
        refreshNotification()
    }

    private fun pause() {
        // With nothing recording, a stray pause shuts down the service that onStartCommand just
        // put in the foreground, unless a save is running.
        val e = engine ?: return shutdownIfIdle()
        if (saving) return
        e.pause()
        // Clearing the warning makes the paused notification show the resume hint, unless
        // systemSilenced is still set.
        RecorderState.update { it.copy(status = RecorderState.Status.PAUSED, warning = RecorderState.Warning.NONE) }
        refreshNotification()
    }

    private fun resume() {
        val e = engine ?: return shutdownIfIdle()
        if (saving) return
        e.resume()
        RecorderState.update { it.copy(status = RecorderState.Status.RECORDING) }
        refreshNotification()
    }

    /**
     * 结束录音。[urgent] 决定拿到交付物后要不要立刻上传。
     * 封装、关文件、落库放后台线程，别卡主线程。
     */
    private fun stopRecording(urgent: Boolean, note: String = "") {
        // Both engine and item must be present; otherwise there is nothing to save.
        val e = engine ?: return shutdownIfIdle()
        val rec = item ?: return shutdownIfIdle()
        if (saving) return
        // Set before the thread starts, so a second stop tap, or onFatal and onStorageLow arriving
        // together, returns at the check above.
        saving = true

        RecorderState.update { it.copy(status = RecorderState.Status.SAVING) }
        refreshNotification()

        thread(name = "rec-finalize") {
            e.stop()
            val session = File(rec.session)
            // Any finalize exception becomes a failed Result; a successful null means the
            // recording was too short, per the branches in afterSaved.
            val result = runCatching {
                Finalizer.finalize(
                    sessionDir = session,
                    recordingsDir = Storage.recordingsDir(this),
                    name = rec.name.substringBeforeLast('.'),
                )
            }
            // The result goes back to the main thread, where the service fields are changed.
            main.post { afterSaved(rec, result, urgent, note) }
        }
    }

    private fun afterSaved(rec: Item, res: Result<Finalizer.Result?>, urgent: Boolean, note: String) {
        // Cleared first, so refreshNotification calls from late callbacks become no-ops.
        engine = null
        item = null
        saving = false
        releaseWake()
        unwatchSystemSilencing()

        // Three outcomes follow: failure keeps the session, null discards it, and a file marks the
        // item READY.
        val out = res.getOrNull()
        if (res.isFailure) {
            // 封装失败不删：AAC 留着，下次开 App 时能捡回来
            Library.update(rec.id) { it.copy(state = State.INTERRUPTED, error = "保存时出错：${res.exceptionOrNull()?.message}") }
            alert("录音保存时出错", "已录下的部分还在手机里，重新打开 App 会再整理一次")
        } else if (out == null) {
            // 太短：没东西可上传，也没东西可留
            Library.remove(rec.id)
            Storage.deleteOwned(this, rec.session)
            alert("没有录到内容", "录音时间太短，已丢弃")
        } else {
            // A null return skips both the upload and the saved alert below.
            val updated = Library.update(rec.id) {
                it.copy(
                    state = State.READY,
                    file = out.file.absolutePath,
                    name = out.file.name,
                    rel = Naming.relForRecording(out.file.name),
                    durationMs = out.durationMs,
                    bytes = out.bytes,
                    note = note,
                )
            }
            // 封装好了，会话暂存删掉，只留成品
            Storage.deleteOwned(this, rec.session)
            if (updated != null) {
                if (urgent) {
                    // 立刻上传的交给上传服务；排不上队才提醒一次
                    if (!UploadService.enqueue(this, listOf(updated.id))) {
                        alertSaved(updated, "没能自动开始上传。录音存在手机里，点下面的按钮再传一次。")
                    }
                } else {
                    alertSaved(updated)
                }
            }
        }

        // The shared state is reset before stopping, so observers see idle.
        RecorderState.set(RecorderState.Snapshot())
        shutdown()
    }

    /**
     * Shared exit for start preconditions and engine start errors.
     */
    private fun fail(msg: String) {
        alert("没能开始录音", msg)
        RecorderState.set(RecorderState.Snapshot())
        shutdown()
    }

    private fun shutdownIfIdle() {
        // Keeps the service alive while a save is still running.
        if (engine == null && !saving) shutdown()
    }

    private fun shutdown() {
        // STOP_FOREGROUND_REMOVE also removes the ID_REC notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Commands come only through intents; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** 服务被销毁时还在录：停掉引擎，台账标成中断 */
    override fun onDestroy() {
        // Runs only when an engine is still set, meaning the service is destroyed mid-recording or
        // mid-save.
        engine?.let {
            runCatching { it.stop() }
            item?.let { rec -> Library.update(rec.id) { it.copy(state = State.INTERRUPTED) } }
            RecorderState.set(RecorderState.Snapshot())
        }
        engine = null
        releaseWake()
        unwatchSystemSilencing()
        super.onDestroy()
    }

    // ---------- RecorderEngine.Listener（录音线程上来） ----------

    override fun onLevel(db: Double, elapsedMs: Long) {
        // Called on the recorder thread; it only updates shared state, and the notification is not
        // rebuilt for each level reading.
        RecorderState.update { it.copy(levelDb = db, elapsedMs = elapsedMs) }
    }

    override fun onSilence(state: SilenceWatch.State) {
        val warn = when (state) {
            SilenceWatch.State.OK -> RecorderState.Warning.NONE
            SilenceWatch.State.QUIET -> RecorderState.Warning.QUIET
            SilenceWatch.State.MUTED -> RecorderState.Warning.MUTED
        }
        RecorderState.update { it.copy(warning = warn) }
        // mutedAlerted and notifications are handled on the main thread.
        main.post {
            refreshNotification()
            if (warn == RecorderState.Warning.MUTED && !mutedAlerted) {
                mutedAlerted = true
                // 没收到声音：电话/别的应用可能占了麦，弹一条提醒
                alert(
                    "录音没有收到声音",
                    "可能正在通话，或者别的应用占用了麦克风。录音还在继续，结束通话后会自动恢复收音。",
                    notifId = Notifications.ID_ALERT_MUTED,
                )
            }
            // OK then MUTED alerts once; MUTED then QUIET keeps the flag; reaching OK resets it,
            // so a later MUTED alerts again.
            if (warn == RecorderState.Warning.NONE) mutedAlerted = false
        }
    }

    override fun onFatal(msg: String) {
        Log.e(TAG, "录音中断：$msg")
        // Posted to the main thread so the saving guard in stopRecording is checked there; the
        // note is stored only if finalize produces a file.
        main.post { stopRecording(urgent = false, note = "录音意外中断（$msg），已保存录到的部分") }
    }

    override fun onStorageLow() {
        // This follows the same path as a user stop that saves without uploading.
        main.post { stopRecording(urgent = false, note = "手机存储空间快满了，已自动结束并保存") }
    }

    // ---------- 通知 ----------

    private fun buildNotification(): Notification {
        // The snapshot is read once, so the title, text and buttons all describe the same moment.
        val s = RecorderState.current
        val b = NotificationCompat.Builder(this, Notifications.CH_REC)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(Notifications.openApp(this, 10, Notifications.TAB_RECORD))

        when (s.status) {
            // Shown when goForeground runs before any session exists.
            RecorderState.Status.IDLE -> b.setContentTitle("开会纪要").setContentText("准备中…")
            RecorderState.Status.SAVING -> b
                .setContentTitle("正在保存录音…")
                .setContentText(Naming.duration(s.elapsedMs))
            RecorderState.Status.RECORDING, RecorderState.Status.PAUSED -> {
                val recording = s.status == RecorderState.Status.RECORDING
                b.setContentTitle(if (recording) "正在录音" else "已暂停 · ${Naming.duration(s.elapsedMs)}")
                b.setContentText(
                    when {
                        // A system-reported silence wins over the level-based warnings.
                        s.systemSilenced || s.warning == RecorderState.Warning.MUTED ->
                            "⚠ 没有收到声音：可能在通话或麦克风被占用"
                        s.warning == RecorderState.Warning.QUIET -> "声音很小，确认手机没被遮住"
                        recording -> "结束后存在手机里，你确认了才会上传"
                        else -> "点「继续」接着录"
                    },
                )
                // The chronometer base is back-dated by elapsed time: 90,000 ms elapsed sets when
                // to now minus 90 s, so it reads 1:30.
                if (recording) {
                    b.setUsesChronometer(true)
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis() - s.elapsedMs)
                    // Request codes 1 to 4 keep the four PendingIntents distinct, so
                    // FLAG_UPDATE_CURRENT does not merge them.
                    b.addAction(0, "暂停", pending(this, ACTION_PAUSE, 1))
                } else {
                    b.addAction(0, "继续", pending(this, ACTION_RESUME, 2))
                }
                b.addAction(0, "结束保存", pending(this, ACTION_STOP_SAVE, 3))
                b.addAction(0, "结束并上传", pending(this, ACTION_STOP_UPLOAD, 4))
            }
        }
        return b.build()
    }

    fun refreshNotification() {
        // Idle means no refresh, so late callbacks cannot repost the ongoing notification after
        // shutdown.
        if (engine == null && !saving) return
        getSystemService(NotificationManager::class.java).notify(Notifications.ID_REC, buildNotification())
    }

    /** 需要点的提醒用独立通道+独立 id，不抢占常驻录音通知 */
    private fun alert(title: String, text: String, notifId: Int = 20000 + (alertSeq++ % 5000)) {
        val n = NotificationCompat.Builder(this, Notifications.CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(Notifications.openApp(this, 12, Notifications.TAB_NOTES))
            .setAutoCancel(true)
            .build()
        // Posting errors are dropped.
        runCatching { getSystemService(NotificationManager::class.java).notify(notifId, n) }
    }

    /**
     * 录音存好了、还没上传时的提醒。
     * 走提醒通道，带一个上传按钮。
     */
    private fun alertSaved(item: Item, why: String = "") {
        // An empty reason falls back to duration and size text.
        val text = why.ifEmpty {
            "${Naming.duration(item.durationMs)} · ${Naming.size(item.bytes)}。存在手机里，还没上传。"
        }
        val n = NotificationCompat.Builder(this, Notifications.CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("录音已保存")
            .setContentText(text)
            .setContentIntent(Notifications.openApp(this, 13, Notifications.TAB_NOTES))
            .addAction(0, "上传并生成纪要", UploadService.pendingUpload(this, item.id))
            .setAutoCancel(true)
            .build()
        runCatching {
            // The id comes from UploadService.savedNotifId, keyed by the item id.
            getSystemService(NotificationManager::class.java).notify(UploadService.savedNotifId(item.id), n)
        }
    }

    // ---------- 系统级静默监测（优先于电平监测） ----------

    private fun watchSystemSilencing(e: RecorderEngine) {
        // AudioRecordingCallback and isClientSilenced need API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val am = getSystemService(AudioManager::class.java) ?: return
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                // 系统把本次录音静音（通话、别的应用抢麦）时记下来，通知里优先提示
                val silenced = configs.orEmpty().any {
                    // Matching the engine's audio session id ignores other apps' recordings.
                    it.clientAudioSessionId == e.getAudioSessionId() && it.isClientSilenced
                }
                RecorderState.update { it.copy(systemSilenced = silenced) }
                refreshNotification()
            }
        }
        // Callbacks arrive on the main handler.
        am.registerAudioRecordingCallback(cb, main)
        recCallback = cb
    }

    private fun unwatchSystemSilencing() {
        // Safe to call twice: the first call clears recCallback, so later calls return here.
        val cb = recCallback ?: return
        runCatching {
            getSystemService(AudioManager::class.java)?.unregisterAudioRecordingCallback(cb)
        }
        recCallback = null
    }

    // ---------- WakeLock ----------

    /** 录音期间持有 CPU 唤醒锁，12 小时兜底，结束时释放 */
    @Suppress("DEPRECATION")
    private fun acquireWake() {
        val pm = getSystemService(PowerManager::class.java) ?: return
        // Partial lock: it keeps the CPU running while the screen may be off.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kaihui:rec").apply {
            // Not reference-counted, so a single release frees it however many times it was
            // acquired.
            setReferenceCounted(false)
            // 12 × 60 × 60 × 1000 = 43,200,000 ms.
            acquire(12 * 60 * 60 * 1000L)  // 12h 兜底：即便没走到结束也不会一直挂着
        }
    }

    private fun releaseWake() {
        // Release errors are swallowed, and the field is cleared either way.
        runCatching { if (wake?.isHeld == true) wake?.release() }
        wake = null
    }

    companion object {
        private const val TAG = "RecordService"

        const val ACTION_START = "com.kaihui.app.rec.START"
        const val ACTION_PAUSE = "com.kaihui.app.rec.PAUSE"
        const val ACTION_RESUME = "com.kaihui.app.rec.RESUME"
        const val ACTION_STOP_SAVE = "com.kaihui.app.rec.STOP_SAVE"
        const val ACTION_STOP_UPLOAD = "com.kaihui.app.rec.STOP_UPLOAD"
        const val EXTRA_PROJECT = "project"

        /** 拉起服务的管道。生产环境就是 startForegroundService；单测里可以换掉。 */
        internal var starter: (Context, Intent) -> Unit = { c, i -> ContextCompat.startForegroundService(c, i) }

        /** 一条拉起服务的指令。 */
        fun intent(ctx: Context, action: String, project: String? = null): Intent {
            // Only the action and optional project distinguish intents; PendingIntents built from
            // them are told apart by request code.
            val i = Intent(ctx, RecordService::class.java).setAction(action)
            if (project != null) i.putExtra(EXTRA_PROJECT, project)
            return i
        }

        fun send(ctx: Context, action: String, project: String? = null) {
            starter(ctx, intent(ctx, action, project))
        }

        /**
         * getForegroundService obliges the service to call startForeground, which onStartCommand
         * does before reading the action.
         */
        fun pending(ctx: Context, action: String, code: Int): PendingIntent =
            PendingIntent.getForegroundService(
                ctx, code,
                intent(ctx, action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /**
         * Checked again in startRecording, since permission can be revoked between launches.
         */
        fun hasMicPermission(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }
}
