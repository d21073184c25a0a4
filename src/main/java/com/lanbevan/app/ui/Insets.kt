package com.lanbevan.app.ui

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 全面屏：内容画到系统栏底下，顶栏和底栏自己按系统栏留出空白。 */
object Insets {

    fun edgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /** 顶部加上状态栏的高度。 */
    fun applyTop(view: View) = pad(view, top = true)

    /** 底部加上导航栏的高度。 */
    fun applyBottom(view: View) = pad(view, top = false)

    private fun pad(view: View, top: Boolean) {
        // 记下原来的内边距：每次收到 insets 都在它上面加，不会越加越多。
        val l = view.paddingLeft
        val t = view.paddingTop
        val r = view.paddingRight
        val b = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            if (top) v.setPadding(l, t + bars.top, r, b) else v.setPadding(l, t, r, b + bars.bottom)
            insets
        }
    }
}
