/*
 * Robolectric tests for the screens around recording: first launch through consent and the login
 * gate, login errors, importing a file from a picker, uploading it from the list, the 我的 tab
 * settings, and the launcher shortcuts and quick notification that start a recording. PickedFiles
 * answers the picker's content Uris under the authority "picked". Each test gets a fresh
 * MinutesServer from Host.server() in up(), and down() stops it after Host.reset(). main() builds
 * MainActivity from an intent. next() checks which activity the previous one started and builds it
 * from that same intent, so a flow is walked one screen at a time with its extras intact.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanbevan.app.Host
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.rec.RecorderState
import com.lanbevan.stubs.MinutesServer
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Picked files as a file manager app would offer them (name from the Uri, type from its ending). */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Only the ending decides the type: a.txt gets text/plain and 周会.m4a gets audio/mp4; a Uri
     * with no path throws.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".m4a")) "audio/mp4" else "text/plain"
    /**
     * Writes are not supported: insert gives no Uri, and delete and update touch no rows.
     */
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var server: MinutesServer
    private val app get() = Host.app

    @Before fun up() { server = Host.server() }
    @After fun down() { Host.reset(); server.stop() }

    private fun main(i: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    /**
     * Fails the test unless the next started activity is cls, then sets up that activity from the
     * very intent that was sent.
     */
    private fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        // nextStartedActivity removes the intent from Robolectric's queue, so a second call sees
        // the following one; shortcutsAndQuickNotificationStartRecording uses
        // peekNextStartedActivity, which leaves the intent in place.
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Logs in on the screen; [error] null = expect success (the screen closes). */
    private fun login(a: AuthActivity, user: String, pass: String, error: String?) {
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText(pass)
        a.findViewById<View>(R.id.btnLogin).performClick()
        // The label reads "null" on the success path. Success means the screen is finishing, while
        // a failure waits for the exact error text.
        Host.until(what = "$error") { if (error == null) a.isFinishing else a.window.decorView.text(R.id.error) == error }
    }

    @Test fun firstRunConsentLoginGateTabsAndLogin() {
        // App start made the notification channels the services post on.
        assertEquals(setOf("rec", "upload", "alert", "quick", "meet"),
            app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())
        // Asks for the notes tab while consent is missing: the activity finishes at once and
        // starts the consent screen instead.
        val first = main(Intent(app, MainActivity::class.java).putExtra(Notifications.EXTRA_TAB, Notifications.TAB_NOTES))
        assertTrue(first.isFinishing)
        val consent = next(first, ConsentActivity::class.java)
        consent.findViewById<View>(R.id.btnAgree).performClick()
        assertTrue(Prefs(app).consented)

        // The extras outlive the consent screen; the first start also opens the login gate.
        val home = next(consent, MainActivity::class.java)
        val nav = home.findViewById<BottomNavigationView>(R.id.nav)
        // Four tabs, with the notes tab from the very first intent still selected after consent.
        assertEquals(4, nav.menu.size())
        assertEquals(R.id.tab_notes, nav.selectedItemId)
        // loginSkipped is still false here, so the gate opens; skipping it sets the flag and
        // closes the gate.
        val gate = next(home, AuthActivity::class.java)
        gate.findViewById<View>(R.id.btnSkip).performClick()
        assertTrue(Prefs(app).loginSkipped && gate.isFinishing)

        // 「我的」 → account row → login: empty fields, a wrong password, then the right one.
        home.select(R.id.tab_me)
        home.findViewById<View>(R.id.rowAccount).performClick()
        val auth = next(home, AuthActivity::class.java)
        // When the gate is opened from the account row, it has no skip button.
        assertEquals(View.GONE, auth.findViewById<View>(R.id.btnSkip).visibility)
        login(auth, "", "", "请输入用户名和密码")
        // The expected text is the one MinutesServer.login sends with its 401 when the password
        // does not match.
        login(auth, Host.USER, "wrong", "用户名或密码不对")
        // A failed login leaves registered false.
        assertFalse(Prefs(app).registered)
        login(auth, Host.USER, Host.PASS, null)
        assertTrue(auth.isFinishing && Prefs(app).registered)

        // Port 1 on loopback, where no server is expected to listen, must give the connection
        // error text on a fresh login screen.
        Prefs(app).server = "http://127.0.0.1:1"
        login(Robolectric.buildActivity(AuthActivity::class.java).setup().get(), Host.USER, Host.PASS,
            "连不上服务器，检查网络或「我的」里的服务器地址")
    }

    @Test fun importListUploadAndMeTab() {
        // Consent and a skipped login let MainActivity open directly on its tabs.
        Prefs(app).consented = true
        Prefs(app).loginSkipped = true
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val audio = Uri.parse("content://picked/周会.m4a")
        // 3000 bytes of value 7 are served for the audio Uri; a.txt gets no stream at all.
        shadowOf(app.contentResolver).registerInputStream(audio, ByteArrayInputStream(ByteArray(3000) { 7 }))

        // The import shortcut's extra opens the picker on the 「记录」 tab.
        val home = main(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_IMPORT, true))
        // The picker is started for a result, and both picks are played back through receiveResult
        // on that same intent.
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("audio/*", pick.intent.type)
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/a.txt")))
        // a.txt, typed text/plain by PickedFiles, is refused by name in a toast, so only the .m4a
        // ends up in Library.
        Host.until(what = "refusal") { ShadowToast.getTextOfLatestToast() == "不支持这种文件：a.txt" }
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(audio))
        val list = home.findViewById<LinearLayout>(R.id.list)
        Host.until(what = "import") { list.childCount == 1 }
        val item = Library.items().single()
        // An imported file is of kind IMPORT and READY at once.
        assertEquals(Kind.IMPORT to State.READY, item.kind to item.state)
        // rel sits under 导入/ and ends with the display name from PickedFiles, e.g. 导入/…/周会.m4a.
        assertTrue(item.rel.startsWith("导入/") && item.rel.endsWith("/周会.m4a"))
        assertEquals(3000L, File(item.file).length())

        // Upload from the list, logged in against the stub server.
        com.lanbevan.app.data.Account.login(app, Host.USER, Host.PASS)
        assertEquals("周会.m4a", list.getChildAt(0).text(R.id.title))
        // The row's action button starts the upload, and the row's state text then has to change
        // to 已上传.
        list.getChildAt(0).findViewById<View>(R.id.action).performClick()
        Host.until(what = "upload") { Library.get(item.id)!!.state == State.UPLOADED }
        Host.until(what = "row") { list.getChildAt(0).text(R.id.state) == "已上传" }
        // MinutesServer.upload checks the body's sha256 against the query before writing
        // uploads/rel, so 3000 bytes there means the whole file arrived.
        assertEquals(3000L, server.uploaded(item.rel).toFile().length())

        // 「我的」: account, server address, quick-record switch, version.
        home.select(R.id.tab_me)
        Host.until { home.window.decorView.text(R.id.valAccount) == Host.USER }
        home.findViewById<View>(R.id.rowServer).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        ((dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as FrameLayout)
            .getChildAt(0) as EditText).setText(server.baseUrl().replace("127.0.0.1", "localhost") + "/")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val typed = server.baseUrl().replace("127.0.0.1", "localhost")
        Host.until(what = "server") { home.window.decorView.text(R.id.valServer) == typed }
        assertEquals(typed, Prefs(app).server)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The first click turns the quick notification on and posts ID_QUICK, and the second click
        // removes it again.
        home.findViewById<View>(R.id.rowQuick).performClick()
        assertTrue(nm.activeNotifications.any { it.id == Notifications.ID_QUICK })
        home.findViewById<View>(R.id.rowQuick).performClick()
        assertFalse(nm.activeNotifications.any { it.id == Notifications.ID_QUICK })
        assertEquals("1.0.3", home.window.decorView.text(R.id.valVersion))
    }

    @Test fun shortcutsAndQuickNotificationStartRecording() {
        Prefs(app).consented = true
        // Marks as already shown the battery tip that RecordJobTest.start clicks through.
        Prefs(app).batteryTipShown = true
        Host.mic()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // App start installed the launcher shortcuts.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.associateBy { it.id }
        assertTrue(shortcuts.getValue("import").intent!!.getBooleanExtra(MainActivity.EXTRA_OPEN_IMPORT, false))
        val record = shortcuts.getValue("record").intent!!
        assertEquals("录音", shortcuts.getValue("record").shortLabel)

        // The quick notification's 开始录音 opens the same autostart.
        Prefs(app).quickNotify = true
        // With quickNotify on, refresh is expected to post ID_QUICK with a single action.
        com.lanbevan.app.quick.QuickNotify.refresh(app)
        val quick = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_QUICK)
        assertEquals("开始录音", quick.actions.single().title)
        // savedIntent is the Intent wrapped by the PendingIntent, so its extras can be checked
        // without sending it.
        val fromQuick = shadowOf(quick.actions.single().actionIntent).savedIntent
        assertTrue(fromQuick.getBooleanExtra(MainActivity.EXTRA_AUTOSTART, false))

        // Started from the shortcut: no login gate, the 「录音」 tab, and the recording starts.
        val home = main(record.setClass(app, MainActivity::class.java))
        Host.until(what = "recording") { RecorderState.current.status == RecorderState.Status.RECORDING }
        assertEquals(R.id.tab_record, home.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
        // Nothing else was started, even though this test never set loginSkipped.
        assertEquals(null, shadowOf(home).peekNextStartedActivity()?.component?.className)
        // The quick button stays up while recording, also after the app is resumed.
        main()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_QUICK) != null)
    }
}
