/*
 * Registers the app's five notification channels and holds the channel and notification IDs the
 * app shares. openApp builds the PendingIntent that brings the app forward from a notification,
 * optionally tagged with the bottom tab to show.
 */
package com.lanbevan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 通知通道、通知 ID 与点通知打开应用的入口。 */
object Notifications {
    const val CH_REC = "rec"
    const val CH_UPLOAD = "upload"
    const val CH_ALERT = "alert"
    const val CH_QUICK = "quick"
    const val CH_MEET = "meet"
    const val ID_REC = 2001
    const val ID_UPLOAD = 3001
    const val ID_QUICK = 4001
    const val ID_ALERT_MUTED = 5001   // "没录到声音"警示
    const val ID_MEET = 6001          // 开会录音进度

    const val EXTRA_TAB = "tab"   // Intent extra：主界面底栏落点，取值见下 TAB_*
    const val TAB_RECORD = "record"
    const val TAB_MEET = "meet"
    const val TAB_NOTES = "notes"

    /**
     * Runs on every process start. For a channel that already exists, Android updates its name and
     * description but keeps the user's importance, so an importance change here doesn't reach
     * existing installs.
     */
    fun create(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            // 低：录音中常驻
            NotificationChannel(CH_REC, "录音", NotificationManager.IMPORTANCE_LOW).apply {
                description = "录音时常驻，显示时长和暂停/结束按钮"
                setShowBadge(false)
            },
            // 低：上传
            NotificationChannel(CH_UPLOAD, "上传", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
            // 默认：警示
            NotificationChannel(CH_ALERT, "提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "录音没收到声音、录音已保存待上传"
            },
            // 低：快捷开录按钮
            NotificationChannel(CH_QUICK, "快捷开录按钮", NotificationManager.IMPORTANCE_LOW).apply {
                description = "在通知栏常驻一个「开始录音」按钮（在「我的」里开关）"
                setShowBadge(false)
            },
            // 低：开会录音，计时 + 每段上传情况
            NotificationChannel(CH_MEET, "开会录音与分段上传", NotificationManager.IMPORTANCE_LOW).apply {
                description = "开会时常驻：计时、每段上传到哪了"
                setShowBadge(false)
            },
        ))
    }

    fun openApp(ctx: Context, requestCode: Int = 0, tab: String = ""): PendingIntent {
        // Falls back to a package-only intent when the package has no launcher activity.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent().setPackage(ctx.packageName)
        // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses
        // a running top instance instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (tab.isNotEmpty()) intent.putExtra(EXTRA_TAB, tab)
        // Extras don't count when intents are matched, so two calls with the same requestCode
        // share one PendingIntent and UPDATE_CURRENT lets the last tab win; different tabs need
        // different requestCodes.
        return PendingIntent.getActivity(ctx, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
