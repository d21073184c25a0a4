package com.lanbevan.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lanbevan.app.R

/** 电平表：最近 [BARS] 个电平（0..1）画成竖条，最新的在最右边。录音中红色，否则灰色。 */
class LevelMeterView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val levels = ArrayDeque<Float>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val minBar = resources.displayMetrics.density * 2
    private var live = false

    /** 追加一个 0..1 的电平并重画。 */
    fun push(level: Float) {
        levels.addLast(level.coerceIn(0f, 1f))
        if (levels.size > BARS) levels.removeFirst()
        invalidate()
    }

    fun setLive(on: Boolean) {
        if (live == on) return
        live = on
        invalidate()
    }

    fun clear() {
        levels.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = ContextCompat.getColor(context, if (live) R.color.rec else R.color.text_muted)
        val slot = width / BARS.toFloat()
        val bar = slot * 0.6f
        val mid = height / 2f
        val r = bar / 2
        levels.forEachIndexed { i, v ->
            val left = width - (levels.size - i) * slot + (slot - bar) / 2
            val half = maxOf(v * height / 2f, minBar / 2)
            canvas.drawRoundRect(left, mid - half, left + bar, mid + half, r, r, paint)
        }
    }

    companion object {
        const val BARS = 60
    }
}
