/*
 * Screen for starting, pausing, resuming and stopping a recording: it sends actions to
 * RecordService and redraws itself from each RecorderState snapshot. Starting goes through a fixed
 * chain: tryStart checks for a running recording and a busy meeting, then the microphone
 * permission; afterMic checks the notification permission; batteryTipThen may show a one-time tip;
 * startNow checks the project number and sends ACTION_START. Permission results re-enter this
 * chain through the two launchers. The snapshot listener is attached only between onStart and
 * onStop. A start requested while the fragment is not resumed waits in pendingStart until
 * onResume.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.R
import com.lanbevan.app.core.Levels
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentRecordBinding
import com.lanbevan.app.live.MeetingState
import com.lanbevan.app.rec.RecordService
import com.lanbevan.app.rec.RecorderState

class RecordFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; b throws outside that window,
     * so code that can run later reads _b or checks context first.
     */
    private var _b: FragmentRecordBinding? = null
    private val b get() = _b!!

    /**
     * Set by requestStart when the page is not resumed, and consumed once in onResume.
     */
    private var pendingStart = false

    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires. Granting continues with afterMic; refusing shows the settings dialog.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) afterMic() else explainMicDenied()
    }

    /**
     * The result re-enters the start chain at the battery-tip step.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Proceeds whether or not the notification permission was granted.
        batteryTipThen { startNow() }
    }

    /**
     * One stored instance, so addListener and removeListener receive the same object; a new lambda
     * at each call would not match the registered one on removal.
     */
    private val listener: (RecorderState.Snapshot) -> Unit = { render(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentRecordBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.btnRec.setOnClickListener { tryStart() }

        // 项目编号记住上一次。
        b.projectNo.setText(Prefs(requireContext()).lastProject)

        b.btnPause.setOnClickListener {
            // Toggle: PAUSED sends ACTION_RESUME, and every other status sends ACTION_PAUSE.
            val action = if (RecorderState.current.status == RecorderState.Status.PAUSED)
                RecordService.ACTION_RESUME else RecordService.ACTION_PAUSE
            RecordService.send(requireContext(), action)
        }
        b.btnStop.setOnClickListener { confirmStop() }

        b.quickHint.setOnClickListener {
            (activity as? MainActivity)?.select(R.id.tab_me)
        }
    }

    override fun onStart() {
        super.onStart()
        // While stopped, the page gets no updates, so render only runs when the view is likely
        // visible.
        RecorderState.addListener(listener)
    }

    override fun onStop() {
        RecorderState.removeListener(listener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before calling tryStart, so a later resume does not start a second
        // time.
        if (pendingStart) { pendingStart = false; tryStart() }
    }

    override fun onDestroyView() {
        // After this, render returns early because _b is null.
        _b = null
        super.onDestroyView()
    }

    /** 开始录音；页面还没恢复时，等到 onResume 再开始。 */
    fun requestStart() {
        if (isResumed) tryStart() else pendingStart = true
    }

    private fun tryStart() {
        // An active snapshot means a recording is already running, so a repeat tap does nothing.
        if (RecorderState.current.active) return   // already on

        // context is null once the fragment is detached; the later dialog and service calls need
        // it.
        val ctx = context ?: return

        // 会议正在用麦克风时不能另外录音。
        if (MeetingState.current.busy) {
            MaterialAlertDialogBuilder(ctx)
                .setTitle("正在开会")
                .setMessage("「开会」正在录音。麦克风只有一个：结束会议后才能在这里另外录音。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }

        // Without the microphone permission it asks and stops here; the launcher callback picks
        // the flow up again.
        if (!RecordService.hasMicPermission(ctx)) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        afterMic()
    }

    private fun afterMic() {
        val ctx = context ?: return
        // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU); older systems go
        // straight to the battery tip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        batteryTipThen { startNow() }
    }

    /**
     * 只提醒一次：电池优化没关时，先弹提示再开始录音。
     */
    private fun batteryTipThen(then: () -> Unit) {
        val ctx = context ?: return
        val prefs = Prefs(ctx)
        // The flag is written before the dialog is shown, so the tip appears at most once even if
        // it is dismissed. Only "先开始录音" runs then(); "去关闭" and back-dismiss do not start, and the
        // user must tap record again.
        if (prefs.batteryTipShown || SystemSettings.ignoringBattery(ctx)) { then(); return }

        prefs.batteryTipShown = true
        MaterialAlertDialogBuilder(ctx)
            .setTitle("录长会前，建议关掉电池优化")
            .setMessage(
                "不少手机会在后台把录音掐掉。" +
                    "关掉「电池优化」后，锁屏、切到别的 App 也能一直录。\n\n" +
                    "以后也可以在「我的」里设置。"
            )
            .setPositiveButton("先开始录音") { _, _ -> then() }
            .setNeutralButton("去关闭") { _, _ ->
                SystemSettings.requestIgnoreBattery(ctx)
            }
            .show()
    }

    private fun startNow() {
        val ctx = context ?: return
        // Null text becomes an empty string, and surrounding spaces are dropped.
        val project = b.projectNo.text?.toString()?.trim().orEmpty()

        // An empty project is allowed; a non-empty one must pass Naming.isProjectNo, otherwise the
        // error is shown and nothing starts.
        if (project.isNotEmpty() && !Naming.isProjectNo(project)) {
            b.projectNoBox.error = "项目编号是 4 位数字，比如 1042；不填也可以"
            return
        }
        b.projectNoBox.error = null
        // Saved only after validation, so this path never stores a rejected number.
        Prefs(ctx).lastProject = project

        RecordService.send(ctx, RecordService.ACTION_START, project)
    }

    private fun explainMicDenied() {
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx)
            .setTitle("需要麦克风权限")
            .setMessage("没有麦克风权限就录不了音。可以去系统设置里给「开会纪要」打开麦克风。")
            .setPositiveButton("去设置") { _, _ -> SystemSettings.openAppDetails(ctx) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmStop() {
        val ctx = context ?: return
        val snap = RecorderState.current
        // Ignores the tap when nothing is active or a save is already under way, so no second stop
        // action is sent.
        if (!snap.active || snap.status == RecorderState.Status.SAVING) return

        // Ask whether to upload now or keep the recording on the phone.
        MaterialAlertDialogBuilder(ctx)
            .setTitle("结束录音")
            .setMessage("已录 ${Naming.duration(snap.elapsedMs)}。\n现在上传生成纪要，还是先存在手机里？")
            .setPositiveButton("结束并上传") { _, _ ->
                RecordService.send(ctx, RecordService.ACTION_STOP_UPLOAD)
            }
            .setNegativeButton("先存手机") { _, _ ->
                RecordService.send(ctx, RecordService.ACTION_STOP_SAVE)
            }
            .setNeutralButton("继续录", null)
            .show()
    }

    private fun render(s: RecorderState.Snapshot) {
        // Snapshots can arrive after the view is gone; the method then returns quietly.
        val binding = _b ?: return
        val ctx = context ?: return

        binding.recTimer.text = Naming.duration(s.elapsedMs)
        // The project field is editable only when IDLE, so the number cannot change during a
        // recording.
        binding.projectNoBox.isEnabled = s.status == RecorderState.Status.IDLE

        // SAVING leaves the button and control visibility from the previous state; it only changes
        // the status text and stops the meter.
        when (s.status) {
            RecorderState.Status.IDLE -> {
                binding.recStatus.text = "准备好了"
                binding.recStatus.setTextColor(color(ctx, R.color.text_muted))
                binding.btnRec.visibility = View.VISIBLE
                binding.recLabel.visibility = View.VISIBLE
                binding.controls.visibility = View.GONE
                binding.meter.setLive(false)
                // Going idle wipes the meter history so the next recording starts blank.
                binding.meter.clear()
            }
            RecorderState.Status.RECORDING -> {
                binding.recStatus.text = "● 正在录音"
                binding.recStatus.setTextColor(color(ctx, R.color.rec))
                binding.btnRec.visibility = View.GONE
                binding.recLabel.visibility = View.GONE
                binding.controls.visibility = View.VISIBLE
                binding.btnPause.text = "暂停"
                binding.btnPause.setIconResource(R.drawable.ic_pause_24)
                binding.meter.setLive(true)
                // Each RECORDING snapshot pushes one sample, converted from levelDb by
                // Levels.meter.
                binding.meter.push(Levels.meter(s.levelDb))
            }
            RecorderState.Status.PAUSED -> {
                binding.recStatus.text = "已暂停"
                binding.recStatus.setTextColor(color(ctx, R.color.busy))
                binding.btnRec.visibility = View.GONE
                binding.recLabel.visibility = View.GONE
                binding.controls.visibility = View.VISIBLE
                binding.btnPause.text = "继续"
                binding.btnPause.setIconResource(R.drawable.ic_play_24)
                // While paused the meter stops live mode but keeps its history.
                binding.meter.setLive(false)
            }
            RecorderState.Status.SAVING -> {
                binding.recStatus.text = "正在保存…"
                binding.recStatus.setTextColor(color(ctx, R.color.text_muted))
                binding.meter.setLive(false)
            }
        }

        // Pause and stop stay disabled during SAVING, matching the early return in confirmStop.
        binding.btnPause.isEnabled = s.status != RecorderState.Status.SAVING
        binding.btnStop.isEnabled  = s.status != RecorderState.Status.SAVING

        // 录音中才提示：没收到声音（被系统静音或静音警告），或者声音一直很小。
        val warn = if (s.status == RecorderState.Status.RECORDING &&
            (s.systemSilenced || s.warning == RecorderState.Warning.MUTED)) {
            "⚠ 没有收到声音：可能正在通话，或者别的应用占用了麦克风。" +
                "录音还在继续，占用结束后会自动恢复收音。"
        } else if (s.status == RecorderState.Status.RECORDING &&
            s.warning == RecorderState.Warning.QUIET) {
            "声音一直很小：确认手机没有被遮住，离说话的人不要太远。"
        } else ""
        binding.recWarn.text = warn
        // An empty warning hides the row instead of leaving a blank line.
        binding.recWarn.visibility = if (warn.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Resolves a color resource through ContextCompat.
     */
    private fun color(context: Context, id: Int) =
        ContextCompat.getColor(context, id)
}
