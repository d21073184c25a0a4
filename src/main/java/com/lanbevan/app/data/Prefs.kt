package com.lanbevan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import com.lanbevan.app.BuildConfig

/** 应用设置：一个 SharedPreferences 文件 "prefs"。 */
class Prefs(ctx: Context) {

    private val sp: SharedPreferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** 服务器地址（读时去掉结尾的 /）。 */
    var server: String
        get() = (sp.getString("server", null) ?: BuildConfig.DEFAULT_SERVER).trimEnd('/')
        set(v) = sp.edit().putString("server", v).apply()

    var token: String
        get() = sp.getString("token", "").orEmpty()
        set(v) = sp.edit().putString("token", v).apply()

    var username: String
        get() = sp.getString("username", "").orEmpty()
        set(v) = sp.edit().putString("username", v).apply()

    /** 留着给 Account.renew 重新登录用。 */
    var password: String
        get() = sp.getString("password", "").orEmpty()
        set(v) = sp.edit().putString("password", v).apply()

    /** 有登录凭证。 */
    val registered: Boolean get() = token.isNotEmpty()

    /** 首次打开时点了「跳过」登录。 */
    var loginSkipped: Boolean
        get() = sp.getBoolean("loginSkipped", false)
        set(v) = sp.edit().putBoolean("loginSkipped", v).apply()

    /** 已同意隐私说明。 */
    var consented: Boolean
        get() = sp.getBoolean("consented", false)
        set(v) = sp.edit().putBoolean("consented", v).apply()

    /** 上次填的项目编号。 */
    var lastProject: String
        get() = sp.getString("lastProject", "").orEmpty()
        set(v) = sp.edit().putString("lastProject", v).apply()

    /** 电池优化提示已弹过。 */
    var batteryTipShown: Boolean
        get() = sp.getBoolean("batteryTipShown", false)
        set(v) = sp.edit().putBoolean("batteryTipShown", v).apply()

    /** 通知栏常驻「开始录音」按钮。 */
    var quickNotify: Boolean
        get() = sp.getBoolean("quickNotify", false)
        set(v) = sp.edit().putBoolean("quickNotify", v).apply()

    /** 录音音源（MediaRecorder.AudioSource.*）。 */
    var audioSource: Int
        get() = sp.getInt("audioSource", MediaRecorder.AudioSource.MIC)
        set(v) = sp.edit().putInt("audioSource", v).apply()
}
