/*
 * Drives the live-meeting upload path against Host's stub server, covering three cases. The first
 * is refusals of single segments: quota 429, unknown meeting 404, and an app too old 426, with how
 * they stop or mark a meeting. The second is the end-of-meeting choice between uploading the whole
 * recording and leaving it manual. The third is recovery of a half-written segment after a crash.
 * Meetings are made locally in meetingsDir and registered in LiveStore, LiveRecovery turns segment
 * files into tasks, and the test calls LiveUploader.runOnce once for each task it expects handled.
 * tearDown resets Host and stops every server so later tests start clean.
 */
package com.lanbevan.app.live

import com.lanbevan.app.BuildConfig
import com.lanbevan.app.Host
import com.lanbevan.app.core.Adts
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.upload.UploadService
import com.lanbevan.stubs.MinutesServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 服务器给的回绝（429 / 404 / 426）、会末的整场结局（补传 / 手动），以及崩溃后的会议恢复。 */
@RunWith(RobolectricTestRunner::class)
class LiveEventsTest {
    private val servers = mutableListOf<MinutesServer>()
    private val app get() = Host.app

    @After fun tearDown() {
        Host.reset()
        servers.forEach { it.stop() }
    }

    /**
     * Each call starts another server and keeps it for tearDown.
     */
    private fun server(quota: Int = 49, minVersion: Int = 1) = Host.server(quota, minVersion).also { servers += it }

    /** n 个整帧（64 字节载荷）的 ADTS 流。 */
    private fun frames(n: Int) = (1..n).map { ByteArray(71).also { f -> Adts.header(64, 44100, 1, f) } }
        .reduce { a, b -> a + b }

    /** 本机一场会：目录里放 [segs] 段（每段 44 帧 ≈ 1 秒），登记进 LiveStore。 */
    private fun meeting(mid: String, segs: Int, phase: Phase = Phase.LIVE, endedAt: Long = 0): Meeting {
        val dir = File(Storage.meetingsDir(app), mid).apply { mkdirs() }
        (1..segs).forEach { File(dir, "seg-%04d.aac".format(it)).writeBytes(frames(44)) }
        return Meeting(mid, "周会", "", "", 1, System.currentTimeMillis(), dir.path, phase, totalSegs = segs, endedAt = endedAt)
            .also { LiveStore.putMeeting(it) }
    }

    private fun startOnServer(): String = Prefs(app).let { LiveApi.start(it.server, it.token, "周会", 1, "test").mid }

    /**
     * Task keys take the form mid/SEG/n.
     */
    private fun seg(mid: String, n: Int) = LiveStore.task("$mid/SEG/$n")!!

    @Test fun serverRefusalsStopOrMarkUploads() {
        // With a quota of 1, segment 1 goes through and segment 2 is refused. Segment 3 is then
        // abandoned because uploads for the meeting have stopped.
        server(quota = 1)
        Account.login(app, Host.USER, Host.PASS)
        val mid = startOnServer()
        LiveRecovery.recoverSegments(meeting(mid, 3))
        repeat(3) { LiveUploader.runOnce(app) }
        assertEquals(listOf(TaskState.DONE, TaskState.FAILED, TaskState.ABANDONED), (1..3).map { seg(mid, it).state })
        assertEquals("开会额度用完了", LiveStore.meeting(mid)!!.uploadsStopped)

        // 服务器上没有这场会：查过 status 后停传。
        LiveRecovery.recoverSegments(meeting("gone", 1))
        LiveUploader.runOnce(app)
        assertEquals(404, seg("gone", 1).code)
        assertEquals("服务器上找不到这场会了", LiveStore.meeting("gone")!!.uploadsStopped)

        server(minVersion = BuildConfig.VERSION_CODE + 1)
        // The server started last needs a newer app, so the segment fails and the meeting is
        // flagged appTooOld.
        LiveRecovery.recoverSegments(meeting("old", 1))
        LiveUploader.runOnce(app)
        assertEquals(TaskState.FAILED, seg("old", 1).state)
        assertTrue(LiveStore.meeting("old")!!.appTooOld)
    }

    @Test fun finishUploadsWhenServerMissesSegsAndLeavesItManualAfterDeadline() {
        server()
        Account.login(app, Host.USER, Host.PASS)
        val p = Prefs(app)
        val mid = startOnServer()
        // endedAt is now, which is inside LiveFinish.DECIDE_WITHIN_MS.
        val m = meeting(mid, 2, Phase.ENDING, System.currentTimeMillis())
        val one = File(m.dir, "seg-0001.aac")
        // Only segment 1 reaches the server, so the server is missing segment 2. That is the case
        // where the phone uploads the whole recording.
        LiveApi.putSeg(p.server, p.token, mid, 1, LiveRecovery.sha256Of(one), 1000, 0, false, one)
        LiveStore.addTask(LiveTask(mid, TaskKind.END, 0, totalSegs = 2))
        LiveUploader.runOnce(app)
        // 过了 45 分钟时限的一场：不问服务器（服务器上也没有它）。
        meeting("late", 1, Phase.ENDING, System.currentTimeMillis() - LiveFinish.DECIDE_WITHIN_MS - 1)
        LiveStore.addTask(LiveTask("late", TaskKind.END, 0, totalSegs = 1, state = TaskState.DONE))
        // The full recording of each meeting is assembled first, because sweep works on that item.
        listOf(mid, "late").forEach { LiveRecovery.assembleInto(app, it) }

        LiveFinish.sweep(app)
        val up = LiveStore.meeting(mid)!!
        assertEquals(FullDecision.UPLOAD to Phase.ENDED, up.fullDecision to up.phase)
        // After the UPLOAD decision the segment directory is deleted.
        assertFalse(File(m.dir).exists())
        // UploadService must have been started with exactly the full recording's item id.
        val sent = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, sent.component!!.className)
        assertArrayEquals(arrayOf(up.fullItemId), sent.getStringArrayExtra(UploadService.EXTRA_IDS))
        val late = LiveStore.meeting("late")!!
        assertEquals(FullDecision.MANUAL to Phase.ENDED, late.fullDecision to late.phase)
        // A late meeting is left to the user, and the item's note tells them to upload the whole
        // meeting.
        assertTrue(Library.get(late.fullItemId)!!.note.contains("上传整场"))
    }

    @Test fun tornPartKeepsWholeFramesThenEndFinishesTheMeeting() {
        val server = server()
        Account.login(app, Host.USER, Host.PASS)
        val mid = startOnServer()
        val m = meeting(mid, 1)
        // The part file holds 30 whole frames followed by the first 40 bytes of a 31st.
        val torn = File(m.dir, "seg-0002.aac.part").apply { writeBytes(frames(30) + frames(1).copyOf(40)) }
        // Re-reading the store stands in for a restart. A meeting still in progress is marked
        // interrupted.
        LiveStore.init(app)   // 进程重启：进行中的会记为中断
        assertTrue(LiveStore.meeting(mid)!!.interrupted)
        LiveRecovery.run(app)
        assertFalse(torn.exists())
        // The torn tail is dropped and the part becomes segment 2 with 30 × 71 = 2 130 bytes.
        assertEquals(30L * 71, File(m.dir, "seg-0002.aac").length())
        val two = seg(mid, 2)
        // Segment 2 starts after the 44 frames of segment 1: 44 × 1 024 × 1 000 / 44 100 = 1 021
        // ms in Long division.
        assertEquals(30L to 44L * 1024 * 1000 / 44100, two.frames to two.startMs)

        MeetingService.end(app)
        Host.until(what = "meeting ENDED") { LiveStore.meeting(mid)?.phase == Phase.ENDED }
        // The server's deposit is 44 + 30 = 74 frames of 71 bytes, which is 5 254 bytes.
        assertEquals(74L * 71, Files.size(server.depositOf(mid)))
        assertEquals(State.UPLOADED, Library.get(LiveAssembler.itemIdOf(mid))!!.state)
    }
}
