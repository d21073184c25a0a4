/*
 * Exercises the data layer under Robolectric: the Library ledger across a simulated restart,
 * listener notification and removal, Storage's refusal to delete outside the app's own
 * directories, unique name picking, Api.errorOf reading the server's error body, and Account login
 * and renew against the stub server from Host. Library keeps its state between the init calls, so
 * the steps inside a test depend on their order.
 */
package com.lanbevan.app.data

import android.os.Looper
import com.lanbevan.app.Host
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = Host.app
    /**
     * Runs the tasks queued on the main looper. Listener calls only show in the count after this
     * runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun libraryRestartUpdateRemove() {
        val a = Item("a", Kind.RECORD, "a.m4a", 1, state = State.READY, note = "n")
        val b = Item("b", Kind.IMPORT, "b.mp3", 2, state = State.UPLOADING)
        Library.upsert(a); Library.upsert(b)
        Library.init(app)   // 重启：读回写下的；传到一半的回到 READY
        // b comes before a, so items() does not keep insertion order.
        assertEquals(listOf(b.copy(state = State.READY), a), Library.items())

        // This drains anything queued by the earlier writes and init before the listener is added,
        // so calls starts from a clean count.
        idle()
        var calls = 0
        val l: () -> Unit = { calls++ }
        Library.addListener(l)
        // An unknown id gives null. An update that returns an equal item gives back the item but
        // fires no listener, as calls stays 0 after idle.
        assertNull(Library.update("x") { it.copy(note = "m") })
        assertEquals(a, Library.update("a") { it })
        idle(); assertEquals(0, calls)
        assertEquals("m", Library.update("a") { it.copy(note = "m") }!!.note)
        idle(); assertEquals(1, calls)
        assertFalse(Library.remove("x"))
        assertTrue(Library.remove("a"))
        Library.removeListener(l)
        // A second init reads back the stored ledger, so the removal of a must have been
        // persisted.
        Library.init(app)
        assertEquals(listOf("b"), Library.items().map { it.id })
    }

    @Test fun storageDeletesOnlyOwnedAndPicksUniqueNames() {
        val outside = File.createTempFile("out", ".txt")
        val sibling = File(app.filesDir.parentFile, "keep").apply { mkdirs() }
        // Three paths are refused: a file outside the app dirs, a path that climbs out of filesDir
        // with "..", and a blank path.
        assertFalse(Storage.deleteOwned(app, outside.path))
        assertFalse(Storage.deleteOwned(app, "${app.filesDir}/../keep"))
        assertFalse(Storage.deleteOwned(app, " "))
        // Both files are checked to prove that none of the refused calls deleted anything.
        assertTrue(outside.delete() && sibling.exists())
        val s = File(Storage.sessionsDir(app), "s1").apply { mkdirs(); File(this, "audio.aac").writeText("x") }
        // A session directory that holds a file is removed as a whole.
        assertTrue(Storage.deleteOwned(app, s.path))
        assertFalse(s.exists())

        val dir = Storage.recordingsDir(app)
        assertEquals("a.m4a", Storage.unique(dir, "a.m4a").name)
        File(dir, "a.m4a").createNewFile(); File(dir, "a (2).m4a").createNewFile()
        // The next free suffix is picked: with a.m4a and a (2).m4a taken, the answer is a (3).m4a.
        assertEquals("a (3).m4a", Storage.unique(dir, "a.m4a").name)
    }

    @Test fun errorOfReadsServerText() {
        val e = Api.errorOf(400, """{"error":"段号超出"}""")
        assertEquals(400, e.code); assertEquals("段号超出", e.message)
        // A non-JSON body such as an HTML gateway page gives an empty message.
        assertEquals("", Api.errorOf(502, "<html>Bad Gateway</html>").message)
    }

    @Test fun loginAndRenew() {
        val server = Host.server()
        try {
            // Renew before any login throws NotLoggedIn.
            assertThrows(Account.NotLoggedIn::class.java) { Account.renew(app) }
            val e = assertThrows(ApiException::class.java) { Account.login(app, Host.USER, "wrong") }
            assertEquals(401, e.code)
            // A failed login leaves registered unset.
            assertFalse(Prefs(app).registered)
            Account.login(app, Host.USER, Host.PASS)
            val first = Prefs(app).token
            Account.renew(app)
            // After login and renew, registered is true and the token has changed.
            assertTrue(Prefs(app).registered)
            assertNotEquals(first, Prefs(app).token)
        } finally {
            server.stop()
        }
    }
}
