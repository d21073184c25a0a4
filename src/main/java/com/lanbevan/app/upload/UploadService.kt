package com.lanbevan.app.upload

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Transitions
import com.lanbevan.app.live.LiveRecovery
import com.lanbevan.app.live.LiveRules
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 前台上传服务：把排队的录音条目一条接一条传到服务器（一个工作线程），队列空了就退出。
 */
class UploadService : Service() {

    private val lock = Any()
    private val queue = ArrayDeque<String>()
    private var worker: Thread? = null
    /** 这一轮已经提醒过登录了：没登录时整队只提醒一次。 */
    private var loginAlerted = false

    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 从 startForegroundService 拉起来的，先挂前台。
        goForeground()
        val ids = intent?.getStringArrayExtra(EXTRA_IDS).orEmpty()
        synchronized(lock) {
            ids.forEach { if (it !in queue) queue.addLast(it) }
            if (worker == null) {
                if (queue.isEmpty()) shutdown()
                else {
                    loginAlerted = false
                    worker = thread(name = "upload") { drain() }
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun drain() {
        while (true) {
            val id = synchronized(lock) {
                queue.removeFirstOrNull() ?: run { worker = null; null }
            } ?: break
            upload(id)
        }
        // 回主线程再看一眼：这期间又来了新活就不退。
        main.post { synchronized(lock) { if (worker == null && queue.isEmpty()) shutdown() } }
    }

    /** 传一条。不能传的跳过；没登录的留在原状态并提醒登录。 */
    private fun upload(id: String) {
        val item = Library.get(id) ?: return
        if (!Transitions.canUpload(item)) return
        val prefs = Prefs(this)
        if (prefs.token.isEmpty()) { alertLogin(); return }

        // 开始传了，「录音已保存」那条提醒收掉
        nm()?.cancel(savedNotifId(id))
        Library.update(id) { it.copy(state = State.UPLOADING, error = "") }
        showProgress(item.name)

        val file = File(item.file)
        val rel = item.rel.ifEmpty { Naming.relForRecording(item.name) }
        val error = try {
            val sha = LiveRecovery.sha256Of(file)
            val stored = try {
                Api.upload(prefs.server, prefs.token, rel, file, sha)
            } catch (e: ApiException) {
                // token 失效：重新登录一次，再传一次
                if (e.code != 401 || e is Account.NotLoggedIn) throw e
                Account.renew(this)
                Prefs(this).let { Api.upload(it.server, it.token, rel, file, sha) }
            }
            Library.update(id) {
                it.copy(
                    state = State.UPLOADED, rel = stored, doneAt = System.currentTimeMillis(),
                    error = "", note = "已上传，纪要稍后在「记录」里",
                )
            }
            return
        } catch (e: ApiException) {
            Log.w(TAG, "$id HTTP ${e.code}")
            LiveRules.httpError(e.code, e.message.orEmpty())
        } catch (e: IOException) {
            Log.w(TAG, "$id 网络错误", e)
            "网络不通，上传没成功"
        } catch (e: Exception) {
            Log.e(TAG, "$id 上传异常", e)
            "上传出错：${e.message ?: e.javaClass.simpleName}"
        }
        Library.update(id) { it.copy(state = State.FAILED, error = error) }
    }

    // ---------- 通知 ----------

    private fun nm(): NotificationManager? = getSystemService(NotificationManager::class.java)

    private fun progressNotification(text: String): Notification =
        NotificationCompat.Builder(this, Notifications.CH_UPLOAD)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("正在上传录音")
            .setContentText(text)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(Notifications.openApp(this, 14, Notifications.TAB_NOTES))
            .build()

    private fun showProgress(name: String) {
        val left = synchronized(lock) { queue.size }
        val text = if (left > 0) "$name（后面还有 $left 条）" else name
        runCatching { nm()?.notify(Notifications.ID_UPLOAD, progressNotification(text)) }
    }

    private fun goForeground() {
        val n = progressNotification("准备上传…")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifications.ID_UPLOAD, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(Notifications.ID_UPLOAD, n)
            }
        } catch (e: Exception) {
            Log.w(TAG, "上传前台服务挂不上", e)
        }
    }

    private fun alertLogin() {
        if (loginAlerted) return
        loginAlerted = true
        val text = "请先在「我的」里登录，然后在「记录」里重新上传"
        val n = NotificationCompat.Builder(this, Notifications.CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("录音还没上传")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(Notifications.openApp(this, 15, Notifications.TAB_NOTES))
            .setAutoCancel(true)
            .build()
        runCatching { nm()?.notify(ID_LOGIN, n) }
    }

    private fun shutdown() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val TAG = "UploadService"
        const val EXTRA_IDS = "ids"
        /** "请先登录"提醒的通知 id。 */
        private const val ID_LOGIN = 3002

        /** 拉起服务的管道。生产环境就是 startForegroundService；单测里可以换掉。 */
        internal var starter: (Context, Intent) -> Unit = { c, i -> ContextCompat.startForegroundService(c, i) }

        fun intent(ctx: Context, ids: List<String>): Intent =
            Intent(ctx, UploadService::class.java).putExtra(EXTRA_IDS, ids.toTypedArray())

        /** 把这些条目交给上传服务。系统不让起服务（比如 App 在后台）时回 false。 */
        fun enqueue(ctx: Context, ids: List<String>): Boolean = try {
            starter(ctx, intent(ctx, ids))
            true
        } catch (e: Exception) {
            Log.w(TAG, "上传服务起不来", e)
            false
        }

        /** 通知按钮用：点了就上传这一条。 */
        fun pendingUpload(ctx: Context, id: String): PendingIntent =
            PendingIntent.getForegroundService(
                ctx, id.hashCode(), intent(ctx, listOf(id)),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        /** 这一条「录音已保存」提醒的通知 id，同一条目始终不变。 */
        fun savedNotifId(id: String): Int = 30000 + (id.hashCode() and 0x7fff)
    }
}
