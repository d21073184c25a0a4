/*
 * Robolectric tests that drive the record tab of MainActivity end to end. They cover start, pause
 * and resume from the screen and from the notification, stop and keep, and stop and upload, plus
 * refused starts, a recording too short to keep and a silent microphone. Each test calls open()
 * first, which sets up the microphone through Host.mic and selects the record tab. The helpers
 * v(), text(), dialog() and click() then read the fragment tagged "record", the newest AlertDialog
 * and its buttons, and wait() moves the Robolectric clock 100 ms per poll while waiting on
 * RecorderState or Library. Tests share state through Prefs, Host and the RecorderState and
 * MeetingState snapshots, which tearDown empties so one test's recording or meeting does not reach
 * the next.
 */
package com.lanbevan.app.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.lanbevan.app.Host
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.live.MeetingState
import com.lanbevan.app.ui.MainActivity
import com.lanbevan.app.upload.UploadService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** 「录音」tab 从开始到存好的一整条路（job 3），以及它依赖的规则和分支。 */
@RunWith(RobolectricTestRunner::class)
class RecordJobTest {
    /**
     * A getter, not a stored value: each access asks Host.app again.
     */
    private val app get() = Host.app
    private lateinit var act: MainActivity

    @Before fun setUp() {
        // Both flags are set because MainActivity, as ScreensTest shows, otherwise finishes into
        // the consent screen or opens the login gate before any tab can be used.
        Prefs(app).consented = true
        Prefs(app).loginSkipped = true
        // Granted up front so no permission request interrupts start(); refusedStartsStartNothing
        // takes RECORD_AUDIO away again on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() {
        Host.reset()
        // Empty snapshots, so a recording left active, or the meeting flagged as recording in
        // refusedStartsStartNothing, does not carry into the next test.
        RecorderState.set(RecorderState.Snapshot())
        MeetingState.set(MeetingState.Snapshot())
    }

    /**
     * tone is handed to Host.mic; only silenceWarnsOnScreenAndInNotification passes false and then
     * expects the no-sound warning.
     */
    private fun open(tone: Boolean = true) {
        Host.mic(tone)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_record
        Host.until { true }
    }

    /**
     * Throws through !! if the record fragment is not there yet, so call it only after open() has
     * selected the tab.
     */
    private fun <T : View> v(id: Int): T = act.supportFragmentManager.findFragmentByTag("record")!!.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * The newest dialog Robolectric has seen, which may already be closed, or null before any
     * dialog; this is why start() checks isShowing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun dialogTitle() = dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun click(which: Int) { dialog()!!.getButton(which).performClick(); Host.until { true } }

    /** 填项目编号、点「开始」；电池提示只出一次，点「先开始录音」。 */
    private fun start(project: String) {
        v<EditText>(R.id.projectNo).setText(project)
        v<View>(R.id.btnRec).performClick()
        Host.until { true }
        // Only the battery tip, recognised by the text of its positive button, is clicked away;
        // any other dialog, such as the 正在开会 refusal, stays for the test to check.
        if (dialog()?.isShowing == true && dialog()!!.getButton(BUTTON_POSITIVE).text == "先开始录音") click(BUTTON_POSITIVE)
    }

    /** 录音线程按 SystemClock 报电平、判静音：等的时候让它走起来。 */
    private fun wait(what: String, done: () -> Boolean) =
        Host.until(what = what) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); done() }

    private fun status() = RecorderState.current.status
    private fun nm() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.body() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * A notification without actions gives an empty list rather than null.
     */
    private fun Notification.buttons() = actions.orEmpty().map { it.title.toString() }
    /**
     * singleOrNull gives null both when no notification has that title and when two do, so a
     * duplicate alert also fails the assertion.
     */
    private fun alert(title: String) = nm().allNotifications.singleOrNull { it.title() == title }

    @Test fun recordPauseResumeAndKeep() {
        open()
        start("1042")
        wait("recording") { status() == RecorderState.Status.RECORDING }
        val id = RecorderState.current.itemId
        // The new item is already in Library while recording, in state RECORDING, with its name
        // starting with the project number in brackets.
        Library.get(id)!!.let { assertEquals(State.RECORDING, it.state); assertTrue(it.name, it.name.startsWith("[1042]")) }
        // Order matters: actions[0] is the pause button, which the test later presses as 继续 from
        // the notification.
        assertEquals(listOf("暂停", "结束保存", "结束并上传"), nm().getNotification(Notifications.ID_REC).buttons())

        // Compared as text, which works because both sides are zero-padded mm:ss: "00:01" <
        // "00:02" <= "00:10". At 100 ms per poll this takes at least 20 polls.
        wait("timer at 2 s") { text(R.id.recTimer) >= "00:02" }
        assertEquals("● 正在录音", text(R.id.recStatus))
        assertTrue(RecorderState.current.levelDb > -20)   // 440 Hz 音，约 -15 dBFS
        @Suppress("UNCHECKED_CAST")
        val bars = v<View>(R.id.meter).let { m -> m.javaClass.getDeclaredField("levels").also { it.isAccessible = true }.get(m) as Collection<Float> }
        // More than three bars must be recorded, and the newest must be above 0.5 for the steady
        // tone.
        assertTrue(bars.size > 3 && bars.last() > 0.5f)

        // 再来一次 START：什么都不变
        RecordService.send(app, RecordService.ACTION_START, "2001")
        Host.until { true }
        assertEquals(listOf(id), Library.items().map { it.id })

        v<View>(R.id.btnPause).performClick()
        wait("paused") { status() == RecorderState.Status.PAUSED && text(R.id.btnPause) == "继续" }
        // One second of clock passes before sampling, then another second in which neither
        // elapsedMs nor the timer text may change.
        repeat(10) { wait("settle") { true } }
        val frozen = RecorderState.current.elapsedMs
        val shown = text(R.id.recTimer)
        repeat(10) { wait("still paused") { true } }
        assertEquals(frozen, RecorderState.current.elapsedMs)
        assertEquals(shown, text(R.id.recTimer))
        // 通知上的「继续」
        val n = nm().getNotification(Notifications.ID_REC)
        assertEquals(listOf("继续", "结束保存", "结束并上传"), n.buttons())
        // Fires the PendingIntent behind the first action, the same slot that read 暂停 before
        // pausing.
        n.actions[0].actionIntent.send()
        // More than frozen + 500 ms means at least five further 100 ms polls of recording after
        // the resume.
        wait("resumed") { status() == RecorderState.Status.RECORDING && RecorderState.current.elapsedMs > frozen + 500 }

        v<View>(R.id.btnStop).performClick()
        Host.until { true }
        click(BUTTON_NEGATIVE)   // 先存手机
        wait("saved") { Library.get(id)?.state == State.READY && !RecorderState.current.active }
        val item = Library.get(id)!!
        val file = File(item.file)
        // The file is saved in Storage.recordingsDir, and its file name equals the item name, e.g.
        // "[1042]…" ending in ".m4a".
        assertEquals(Storage.recordingsDir(app), file.parentFile)
        assertTrue(item.name.startsWith("[1042]") && item.name.endsWith(".m4a") && file.name == item.name)
        assertEquals(Naming.relForRecording(item.name), item.rel)
        assertEquals(file.length(), item.bytes)
        // The timer showed 00:02 before pausing, so the kept duration is expected to be at least
        // 2000 ms.
        assertTrue(item.bytes > 0 && item.durationMs >= 2000)
        // The working file named in item.session must not remain once the item is saved.
        assertFalse(File(item.session).exists())
        // The saved notification uses a per-item id from UploadService.savedNotifId and offers
        // upload as its one action.
        val saved = nm().getNotification(UploadService.savedNotifId(id))
        assertEquals("录音已保存", saved.title())
        assertEquals(listOf("上传并生成纪要"), saved.buttons())
        assertEquals("准备好了", text(R.id.recStatus))
        // The project number is kept in Prefs after a save.
        assertEquals("1042", Prefs(app).lastProject)
    }

    @Test fun refusedStartsStartNothing() {
        open()
        // Denied after open(), so clicking record must ask for RECORD_AUDIO alone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        v<View>(R.id.btnRec).performClick()
        val ask = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        // Robolectric shows no system prompt, so the denial is delivered to the activity by hand
        // with the request code it used.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.until { true }
        assertEquals("需要麦克风权限", dialogTitle())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // "12" fails the rule in the error text (four digits, or empty), and no service may start.
        start("12")
        assertEquals("项目编号是 4 位数字，比如 1042；不填也可以", v<TextInputLayout>(R.id.projectNoBox).error)
        // peek does not consume, so null means no service start has been queued since the test
        // began.
        assertNull(shadowOf(app).peekNextStartedService())

        // A meeting flagged as recording blocks a start even with an empty project number, which
        // the rule allows, and nothing reaches Library.
        MeetingState.set(MeetingState.Snapshot(recording = true))
        start("")
        assertEquals("正在开会", dialogTitle())
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(Library.items().isEmpty())
    }

    @Test fun tooShortIsDropped() {
        open()
        // 麦克风只出半秒声音，之后一直读不到数据：机器再慢也录不满 1 秒
        var left = 44100
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    // Each read is rounded down to an even byte count (a size of 4097 gives 4096)
                    // and filled with 9s; the 5 ms sleep paces the reads, also once only 0 comes
                    // back.
                    return (minOf(size, left) and 1.inv()).also { b.fill(9, off, off + it); left -= it }
                }
            }
        }
        start("")
        // Waits until every byte has been handed out while the status is still RECORDING.
        Host.until(what = "half a second") { left == 0 && status() == RecorderState.Status.RECORDING }
        val id = RecorderState.current.itemId
        v<View>(R.id.btnStop).performClick()
        Host.until { true }
        click(BUTTON_NEGATIVE)
        Host.until(what = "dropped") { !RecorderState.current.active }
        // The item is removed from Library rather than kept in any state, and an alert titled
        // 没有录到内容 carries the reason.
        assertNull(Library.get(id))
        assertEquals("录音时间太短，已丢弃", alert("没有录到内容")!!.body())
    }

    @Test fun silenceWarnsOnScreenAndInNotification() {
        // No tone from the microphone: the warning must appear on screen, in the recording
        // notification and as its own muted alert.
        open(tone = false)
        start("")
        wait("muted") { v<View>(R.id.recWarn).visibility == View.VISIBLE }
        assertTrue(text(R.id.recWarn).startsWith("⚠ 没有收到声音"))
        assertTrue(nm().getNotification(Notifications.ID_REC).body().startsWith("⚠ 没有收到声音"))
        assertEquals("录音没有收到声音", nm().getNotification(Notifications.ID_ALERT_MUTED).title())
    }

    @Test fun stopAndUploadReachesServer() {
        // The MinutesServer comes from Host, and Account.login takes a token from it before the
        // activity opens.
        val server = Host.server()
        Account.login(app, Host.USER, Host.PASS)
        open()
        start("1042")
        // Waits for 1500 ms of elapsed recording before stopping.
        wait("1.5 s") { RecorderState.current.elapsedMs >= 1500 }
        val id = RecorderState.current.itemId
        v<View>(R.id.btnStop).performClick()
        Host.until { true }
        click(BUTTON_POSITIVE)   // 结束并上传
        wait("uploaded") { Library.get(id)?.state == State.UPLOADED }
        val item = Library.get(id)!!
        // MinutesServer.uploaded maps rel to uploads/rel under its data directory; the stored
        // bytes must equal the local file byte for byte.
        assertTrue(File(item.file).readBytes().contentEquals(server.uploaded(item.rel).toFile().readBytes()))
        server.stop()
    }
}
