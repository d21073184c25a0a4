package com.lanbevan.app.data

import android.content.Context
import android.os.Build
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException

/** 账号：登录、凭证过期后重新登录。网络调用，别在主线程上调。 */
object Account {

    /** 手机上没有存账号密码。 */
    class NotLoggedIn : ApiException(401, "请先登录")

    /** 登录成功后把 token、账号、密码存进 Prefs。失败抛 ApiException / IOException。 */
    fun login(ctx: Context, username: String, password: String) {
        val prefs = Prefs(ctx)
        val token = Api.login(prefs.server, username, password, deviceName())
        prefs.token = token
        prefs.username = username
        prefs.password = password
    }

    /** 用存着的账号密码再登录一次，换新 token。 */
    fun renew(ctx: Context) {
        val prefs = Prefs(ctx)
        if (prefs.username.isEmpty() || prefs.password.isEmpty()) throw NotLoggedIn()
        login(ctx, prefs.username, prefs.password)
    }

    /** 发给服务器的设备名：厂商 + 型号。 */
    fun deviceName(): String = Build.MANUFACTURER + " " + Build.MODEL
}
