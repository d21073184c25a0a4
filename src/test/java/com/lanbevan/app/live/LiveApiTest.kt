/*
 * Calls the stub MinutesServer directly through the app's own LiveApi and Api, with no
 * Robolectric. It covers a meeting round trip (start, two segments, resend, conflicting resend,
 * end, status, list, QR image) and the login and upload rejections. Every server gets a fresh temp
 * directory, and @After stops each one started.
 */
package com.lanbevan.app.live

import com.lanbevan.app.BuildConfig
import com.lanbevan.app.core.SegmentWriter
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.LiveApi
import com.lanbevan.stubs.MinutesServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** stubs/ 的纪要服务器替身，经 App 自己的 LiveApi / Api 调用。 */
class LiveApiTest {
    private val servers = mutableListOf<MinutesServer>()

    /**
     * Port 0 lets the server take a free port. The only account is alice with pw-1042.
     */
    private fun server(minVersion: Int = 1): String =
        MinutesServer(0, Files.createTempDirectory("minutes"), mapOf("alice" to "pw-1042"), minVersion, 49)
            .also { it.start(); servers += it }.baseUrl()

    @After fun stop() = servers.forEach { it.stop() }

    private fun file(text: String) = File.createTempFile("seg", ".aac").apply { writeText(text); deleteOnExit() }
    /**
     * The hash is the hex SHA-256 of the file's bytes. Putting the same segment number with
     * another hash is refused below with 409.
     */
    private fun sha(f: File) = SegmentWriter.hex(MessageDigest.getInstance("SHA-256").digest(f.readBytes()))
    private fun code(call: () -> Unit) = assertThrows(ApiException::class.java) { call() }.code

    @Test fun meetingRoundTrip() {
        val url = server()
        val token = Api.login(url, "alice", "pw-1042", "test")
        val st = LiveApi.start(url, token, "周会", 60, "test")
        assertTrue(st.viewUrl.startsWith(url) && st.qrUrl.startsWith(url))
        val (a, b) = file("第一段") to file("第二段")
        LiveApi.putSeg(url, token, st.mid, 1, sha(a), 60_000, 0, false, a)
        // The segment with the true flag gets back number 2 and state summarized.
        assertEquals(LiveApi.SegAck(2, "summarized"), LiveApi.putSeg(url, token, st.mid, 2, sha(b), 30_000, 60_000, true, b))
        LiveApi.putSeg(url, token, st.mid, 2, sha(b), 30_000, 60_000, true, b)   // 同一段重发：照收
        // Segment 2 with different content and hash is a conflict, 409.
        assertEquals(409, code { LiveApi.putSeg(url, token, st.mid, 2, sha(a), 30_000, 60_000, true, a) })

        LiveApi.end(url, token, st.mid, 2)
        val s = LiveApi.status(url, token, st.mid)
        assertEquals("ended", s.status)
        assertEquals(false, s.needFullUpload)
        assertEquals(2, s.deposited!!.segs)
        assertEquals(listOf(1, 2), s.segments.map { it.n })
        assertTrue(s.overallMd.contains("第 2 段"))
        assertEquals(listOf(st.mid to "ended"), LiveApi.mine(url, token).map { it.mid to it.status })
        // A PNG file starts with byte 0x89, which is -119 as a signed Kotlin Byte, followed by
        // 'P'.
        assertArrayEquals(byteArrayOf(-119, 'P'.code.toByte()), LiveApi.qrPng(st.qrUrl).copyOf(2))
    }

    @Test fun loginAndUploadAuthErrors() {
        val url = server()
        assertEquals(401, code { Api.login(url, "alice", "wrong", "test") })
        val noVersion = Request.Builder().url("$url/api/live/mine").build()
        // This request is built by hand with the bare client rather than through Api's calls, and
        // the server answers 426.
        assertEquals(426, Api.client.newCall(noVersion).execute().use { it.code })
        // This second server needs one version above the app's VERSION_CODE, so even a correct
        // login is refused with 426.
        val old = server(minVersion = BuildConfig.VERSION_CODE + 1)
        assertEquals(426, code { Api.login(old, "alice", "pw-1042", "test") })

        val f = file("录音")
        // An empty token is refused with 401 before anything is stored.
        assertEquals(401, code { Api.upload(url, "", "录音/a.m4a", f, sha(f)) })
        val token = Api.login(url, "alice", "pw-1042", "test")
        assertEquals("录音/a.m4a", Api.upload(url, token, "录音/a.m4a", f, sha(f)))
        // servers[0] is the first server started, which stored the bytes under the given relative
        // path.
        assertEquals("录音", servers[0].uploaded("录音/a.m4a").toFile().readText())
    }
}
