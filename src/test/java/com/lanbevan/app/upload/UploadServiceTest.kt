/*
 * Tests UploadService against MinutesServer. ready() writes a recording into Storage.recordingsDir
 * and upserts a READY Item pointing at it, upload() enqueues one id and waits until the service
 * stops itself, and onServer() looks for the file where MinutesServer.upload stores it. The cases
 * are a normal upload that clears the saved notification, a bad token whose renewal first fails
 * and then succeeds, and a missing file or missing token, both of which leave the item as it was.
 */
package com.lanbevan.app.upload

import android.app.Notification
import android.app.NotificationManager
import com.lanbevan.app.Host
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.live.LiveRules
import com.lanbevan.stubs.MinutesServer
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private val app get() = Host.app
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private lateinit var server: MinutesServer

    @Before fun start() { server = Host.server() }
    @After fun stop() { Host.reset(); server.stop() }

    /** 录音目录里的一条 READY 录音；[bytes] 为 null 时文件不在。 */
    private fun ready(id: String, bytes: ByteArray? = Random.nextBytes(3000)): Item {
        // Named after the id, so "a" becomes a.m4a with rel 录音/a.m4a; with null bytes the file is
        // never written, but the item still points at it.
        val f = File(Storage.recordingsDir(app), "$id.m4a")
        bytes?.let { f.writeBytes(it) }
        return Item(id, Kind.RECORD, f.name, 1, file = f.path, rel = "录音/$id.m4a", state = State.READY)
            .also { Library.upsert(it) }
    }

    /** 交给上传服务，等它传完队列自己停下。 */
    private fun upload(id: String) {
        // enqueue must accept the id.
        assertTrue(UploadService.enqueue(app, listOf(id)))
        Host.until(what = "upload service stop") {
            // The service stopping itself is the only end signal waited on; the check is false
            // while no service instance exists.
            Host.service(UploadService::class.java)?.let { shadowOf(it).isStoppedBySelf } == true
        }
    }

    /**
     * True only once MinutesServer has checked the sha256 and written uploads/rel.
     */
    private fun onServer(it: Item) = Files.exists(server.uploaded(it.rel))

    @Test fun readyItemUploadsAndSavedAlertCleared() {
        Account.login(app, Host.USER, Host.PASS)
        val bytes = Random.nextBytes(5000)
        val item = ready("a", bytes)
        val saved = UploadService.savedNotifId("a")
        // Posts a notification under the saved id by hand, so the upload can be seen to cancel it.
        nm.notify(saved, Notification.Builder(app, Notifications.CH_ALERT).setSmallIcon(R.drawable.ic_stat_mic).build())
        upload("a")
        val done = Library.get("a")!!
        assertEquals(State.UPLOADED, done.state)
        assertTrue(done.doneAt > 0)
        assertArrayEquals(bytes, Files.readAllBytes(server.uploaded(item.rel)))
        assertNull(shadowOf(nm).getNotification(saved))
    }

    @Test fun badTokenFailsWith401AfterRenewThenRenewRecovers() {
        // MinutesServer never issued "bad" as a token, so the API answers 401, and renewing with
        // the wrong password fails at login as well.
        Prefs(app).apply { token = "bad"; username = Host.USER; password = "wrong" }
        val item = ready("a")
        upload("a")
        Library.get("a")!!.let {
            assertEquals(State.FAILED, it.state)
            assertEquals(LiveRules.httpError(401, ""), it.error)
        }
        assertFalse(onServer(item))

        Prefs(app).password = Host.PASS   // 这次 renew 换得到新 token
        upload("a")
        assertEquals(State.UPLOADED, Library.get("a")!!.state)
        // After the successful renewal, the stored token has changed.
        assertNotEquals("bad", Prefs(app).token)
        assertTrue(onServer(item))
    }

    @Test fun fileGoneOrNotLoggedInStaysAsItWas() {
        Account.login(app, Host.USER, Host.PASS)
        val gone = ready("g", null)
        upload("g")
        // Whole-item equality: state, name and every other field must be unchanged.
        assertEquals(gone, Library.get("g"))
        assertFalse(onServer(gone))

        // With an empty token, the item must stay unchanged, nothing may reach the server, and an
        // alert titled 录音还没上传 is posted.
        Prefs(app).token = ""
        val item = ready("a")
        upload("a")
        assertEquals(item, Library.get("a"))
        assertFalse(onServer(item))
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "录音还没上传"
        })
    }
}
