package com.lanbevan.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.BuildConfig
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.quick.QuickNotify

/** 「我的」Tab：账号、服务器地址、通知栏快捷录音、电池优化、版本。 */
class MeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.rowAccount).setOnClickListener {
            startActivity(Intent(requireContext(), AuthActivity::class.java))
        }
        view.findViewById<View>(R.id.rowServer).setOnClickListener { editServer() }
        val sw = view.findViewById<CompoundButton>(R.id.swQuick)
        sw.setOnCheckedChangeListener { _, on ->
            val ctx = context ?: return@setOnCheckedChangeListener
            val prefs = Prefs(ctx)
            // render() 把开关对齐设置时也会走到这里：值没变就不动。
            if (prefs.quickNotify == on) return@setOnCheckedChangeListener
            prefs.quickNotify = on
            QuickNotify.refresh(ctx)
        }
        view.findViewById<View>(R.id.rowQuick).setOnClickListener { sw.toggle() }
        view.findViewById<View>(R.id.rowBattery).setOnClickListener {
            SystemSettings.requestIgnoreBattery(requireContext())
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) render()
    }

    private fun render() {
        val root = view ?: return
        val ctx = context ?: return
        val p = Prefs(ctx)
        root.findViewById<TextView>(R.id.valAccount).text = if (p.registered) p.username else "未登录"
        root.findViewById<TextView>(R.id.valServer).text = p.server
        root.findViewById<CompoundButton>(R.id.swQuick).isChecked = p.quickNotify
        root.findViewById<TextView>(R.id.valBattery).text =
            if (SystemSettings.ignoringBattery(ctx)) "已关闭优化" else "建议关闭"
        root.findViewById<TextView>(R.id.valVersion).text = BuildConfig.VERSION_NAME
    }

    /** 改服务器地址：留空不改。 */
    private fun editServer() {
        val ctx = context ?: return
        val p = Prefs(ctx)
        val input = EditText(ctx).apply {
            setText(p.server)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(ctx).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("服务器地址")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                val s = input.text?.toString()?.trim().orEmpty()
                if (s.isNotEmpty()) { p.server = s; render() }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
