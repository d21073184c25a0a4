/*
 * Runs the whole meeting flow through the UI under Robolectric, with Host's stub server and Host's
 * microphone. It covers start from MainActivity, the live page rows, QR and summary, ending
 * through the confirmation dialog, the ended page and a new meeting. It also covers the idle-page
 * gates and a link closed by the web page. setUp shortens segment length and poll intervals so
 * each test takes seconds. tearDown puts those static values back and clears shared state and
 * listeners, because they outlive a single test.
 */
package com.lanbevan.app.live

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanbevan.app.Host
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.rec.RecorderState
import com.lanbevan.app.ui.AuthActivity
import com.lanbevan.app.ui.MainActivity
import com.lanbevan.app.ui.MeetFragment
import com.lanbevan.stubs.MinutesServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** 「开会」整条路：从 MainActivity 的「开始开会」到结束页、「新会议」；以及网页关链接时 App 收场。 */
@RunWith(RobolectricTestRunner::class)
class MeetingJobTest {
    private lateinit var server: MinutesServer

    @Before fun setUp() {
        // The server cuts segments at 1 s.
        server = Host.server().apply { segSec(1) }
        // Consent and the battery tip are preset as done, so these one-time prompts are treated as
        // already shown.
        Prefs(Host.app).consented = true
        Prefs(Host.app).batteryTipShown = true
        Account.login(Host.app, Host.USER, Host.PASS)
        // Granting the permissions up front means no permission request interrupts the start.
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Host.mic(speed = 1)
        // These static intervals stay changed until tearDown sets them back.
        MeetingService.firstSegSec = 1
        LiveFinish.statusEveryMs = 200
        MeetFragment.pollMs = 200
    }

    @After fun tearDown() {
        Host.reset()
        server.stop()
        // These restore values must match the defaults, so they need updating if the defaults
        // change.
        MeetingService.firstSegSec = MeetingService.FIRST_SEG_SEC
        LiveFinish.statusEveryMs = 30_000
        MeetFragment.pollMs = 15_000
        MeetingState.set(MeetingState.Snapshot())
        MeetingState.clearListenersForTest()
        LiveStore.clearListenersForTest()
    }

    /**
     * Counts only SEG tasks in state DONE. The END task is ignored.
     */
    private fun segsDone(mid: String) =
        LiveStore.tasks(mid).count { it.kind == TaskKind.SEG && it.state == TaskState.DONE }

    @Test fun meetingFromStartToNewMeeting() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun <T : View> v(id: Int): T = act.findViewById(id)
        v<View>(R.id.btnStart).performClick()
        // Waits until a live meeting exists and at least two of its segments are uploaded.
        Host.until(what = "two segments uploaded") { LiveStore.live()?.let { segsDone(it.mid) >= 2 } == true }
        val m = LiveStore.live()!!
        // The page polls every 200 ms, so rows, QR and the overall summary appear within a few
        // polls.
        Host.until(what = "rows, QR and summary on the live page") {
            v<LinearLayout>(R.id.segList).childCount >= 2 && v<ImageView>(R.id.qr).drawable != null &&
                v<TextView>(R.id.overallBody).text.contains("第 2 段")
        }
        assertEquals(m.viewUrl, v<TextView>(R.id.link).text.toString())
        // The fragment's view is destroyed and made anew while the same meeting stays shown: the QR code loads again.
        val meet = act.supportFragmentManager.findFragmentByTag("meet")!!
        act.supportFragmentManager.beginTransaction().detach(meet).commitNow()
        act.supportFragmentManager.beginTransaction().attach(meet).commitNow()
        Host.until(what = "QR code on the new view") { v<ImageView>(R.id.qr).drawable != null }
        assertTrue(m.viewUrl.startsWith(server.baseUrl()))

        // Ending needs confirmation, and only the dialog's positive button ends the meeting.
        v<View>(R.id.btnEnd).performClick()
        Host.until { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.until(what = "meeting ENDED") { LiveStore.meeting(m.mid)?.phase == Phase.ENDED }

        val ended = LiveStore.meeting(m.mid)!!
        val end = LiveStore.tasks(m.mid).single { it.kind == TaskKind.END }
        // The END task, the meeting and the number of SEG tasks must agree on the segment total.
        assertEquals(ended.totalSegs, end.totalSegs)
        assertEquals(LiveStore.tasks(m.mid).count { it.kind == TaskKind.SEG }, ended.totalSegs)
        val item = Library.get(LiveAssembler.itemIdOf(m.mid))!!
        assertEquals(State.UPLOADED, item.state)
        // SERVER means the server assembled the whole recording. Its stored file must exist and
        // end with the item's relative path.
        assertEquals(FullDecision.SERVER, ended.fullDecision)
        assertTrue(Files.isRegularFile(server.depositOf(m.mid)) && server.depositOf(m.mid)!!.endsWith(item.rel))
        Host.until(what = "ended page") { v<View>(R.id.endedBanner).visibility == View.VISIBLE }
        assertTrue(v<TextView>(R.id.endedDetail).text.contains("整场录音已由服务器合成"))

        // New meeting clears the shown meeting and returns to the idle page, where the recent list
        // holds the one ended meeting.
        v<View>(R.id.btnNewMeeting).performClick()
        Host.until { v<View>(R.id.idleBox).visibility == View.VISIBLE }
        assertEquals(View.GONE, v<View>(R.id.liveBox).visibility)
        assertEquals(null, LiveStore.shown())
        Host.until(what = "recent meetings") { v<LinearLayout>(R.id.recentList).childCount == 1 }
    }

    @Test fun idlePageGatesAndStartErrors() {
        fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        // The token is saved so it can be put back after checking the logged-out page.
        val token = Prefs(Host.app).token
        Prefs(Host.app).token = ""
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        fun <T : View> v(id: Int): T = act.findViewById(id)
        assertEquals(View.VISIBLE, v<View>(R.id.loginBox).visibility)
        v<View>(R.id.btnLogin).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // Logged in, with a meeting already live on the server: the pre-check asks first.
        Prefs(Host.app).token = token
        // A meeting started directly on the server triggers the pre-check dialog.
        val other = LiveApi.start(server.baseUrl(), token, "早会", 300, "test")
        // Pausing and resuming makes the activity read the restored token and show the idle box.
        ctl.pause().resume()   // back from the login screen
        Host.until { v<View>(R.id.idleBox).visibility == View.VISIBLE }
        v<View>(R.id.btnStart).performClick()
        Host.until(what = "ongoing dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("已经有一场会在进行", dialogTitle())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.until { true }
        assertEquals(null, LiveStore.live())
        // The other meeting is closed so it does not affect the next steps.
        server.closeLink(other.mid)

        // The 「录音」 tab holds the mic: refused with its dialog.
        RecorderState.set(RecorderState.Snapshot(status = RecorderState.Status.RECORDING))
        v<View>(R.id.btnStart).performClick()
        assertEquals("正在录音", dialogTitle())
        RecorderState.set(RecorderState.Snapshot())

        // Server unreachable: the start error line on the idle page.
        Prefs(Host.app).server = "http://127.0.0.1:1"
        v<View>(R.id.btnStart).performClick()
        Host.until(what = "start error") { v<TextView>(R.id.startError).visibility == View.VISIBLE }
        assertTrue(v<TextView>(R.id.startError).text.startsWith("连不上服务器"))
        assertEquals(null, LiveStore.live())
    }

    @Test fun linkClosedOnTheWebPageEndsTheMeeting() {
        // The meeting service is started directly, without the UI.
        MeetingService.start(Host.app, "周会")
        Host.until(what = "first segment uploaded") { LiveStore.live()?.let { segsDone(it.mid) >= 1 } == true }
        val mid = LiveStore.live()!!.mid
        // Once the server closes the link, the app stops recording and records LINK_CLOSED as the
        // end reason. A notification shows the same text.
        server.closeLink(mid)
        Host.until(what = "recording stopped") { LiveStore.live() == null && !MeetingState.current.busy }
        assertEquals(LiveView.LINK_CLOSED, LiveStore.meeting(mid)!!.endReason)
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == LiveView.LINK_CLOSED
        })
    }
}
