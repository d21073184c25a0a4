/*
 * Sets up process-wide state once at startup: notification channels, the Library and LiveStore
 * stores, and the quick-record surfaces. It then runs both recording recovery passes off the main
 * thread.
 */
package com.lanbevan.app

import android.app.Application
import android.content.Context
import com.lanbevan.app.data.Library
import com.lanbevan.app.live.LiveRecovery
import com.lanbevan.app.live.LiveStore
import com.lanbevan.app.quick.QuickNotify
import com.lanbevan.app.quick.QuickSurfaces
import com.lanbevan.app.rec.Recovery

/** 进程级初始化：建通知通道、初始化各存储，后台跑录音恢复。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.create(this)          // 建通知通道
        Library.init(this)
        LiveStore.init(this)
        QuickSurfaces.install(this)
        QuickNotify.refresh(this)
        // 两侧录音恢复在 recovery 线程里依次执行，不阻塞启动。
        Thread({
            Recovery.run(this)
            LiveRecovery.run(this)
        }, "recovery").start()
    }
}
