/*
 * Checks pure helpers from core without Android or a server: ADTS frame scanning over a stream,
 * the timed state changes of SilenceWatch, project-number prefixes in titles, file names cut to a
 * byte budget, and the duration and size formats. Each test builds its input in memory and
 * compares it with exact expected values, so a change in rounding or cut points shows up here
 * first.
 */
package com.lanbevan.app.core

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    /**
     * The array has 7 bytes plus the payload, all filled with 0x11, and Adts.header writes into
     * its start. So frame(100) is 107 bytes long.
     */
    private fun frame(payload: Int): ByteArray =
        ByteArray(7 + payload) { 0x11 }.also { Adts.header(payload, 44100, 1, it) }

    private fun scan(b: ByteArray) = Adts.scan(b.inputStream(), b.size.toLong())

    @Test fun adtsRoundTripTruncatedTailAndLostSync() {
        val out = ByteArrayOutputStream()
        listOf(100, 371, 6).forEach { out.write(frame(it)) }
        val whole = out.toByteArray()
        // The three frames are 107 + 378 + 13 = 498 bytes. The expected result is a count of 3,
        // all 498 bytes, and false.
        assertEquals(Adts.Scan(3, whole.size.toLong(), false), scan(whole))

        // This appends only the first 50 bytes of a 207-byte frame. The scan still reports 3
        // frames and 498 bytes, and the flag turns true.
        val cut = whole + frame(200).copyOf(50)
        assertEquals(Adts.Scan(3, whole.size.toLong(), true), scan(cut))

        // Twenty zero bytes come before a valid frame. The scan does not resync past them, so that
        // frame is not counted.
        val junk = whole + ByteArray(20) + frame(10)
        assertEquals(Adts.Scan(3, whole.size.toLong(), true), scan(junk))
    }

    /**
     * feed returns true only when the state changes. With -90 and true, 2 999 ms is not enough and
     * 3 000 ms from the first feed gives MUTED. With -70 and false, it takes 30 000 ms (10 000 to
     * 40 000) to reach QUIET, and a louder reading returns to OK.
     */
    @Test fun silenceWatchTransitions() {
        val w = SilenceWatch()
        assertFalse(w.feed(-90.0, true, 0))
        assertFalse(w.feed(-90.0, true, 2_999))
        assertTrue(w.feed(-90.0, true, 3_000))
        assertEquals(SilenceWatch.State.MUTED, w.state)
        assertTrue(w.feed(-20.0, false, 3_100))
        assertEquals(SilenceWatch.State.OK, w.state)

        assertFalse(w.feed(-70.0, false, 10_000))
        assertFalse(w.feed(-70.0, false, 39_999))
        assertTrue(w.feed(-70.0, false, 40_000))
        assertEquals(SilenceWatch.State.QUIET, w.state)
        assertTrue(w.feed(-30.0, false, 40_100))
    }

    @Test fun projectNumberAndPrefix() {
        assertTrue(Naming.isProjectNo("1042"))
        // Only exactly four ASCII digits pass. Empty, three digits, five digits, a letter o and
        // full-width digits are all rejected.
        listOf("", "104", "10423", "1o42", "１０４２").forEach { assertFalse(it, Naming.isProjectNo(it)) }
        // The leading bracket is replaced and the space after it is dropped. An empty project
        // removes the prefix, and projectOf reads only a prefix at the very start.
        assertEquals("[2001]周会", Naming.withProject("[1042] 周会", "2001"))
        assertEquals("周会", Naming.withProject("[1042]周会", ""))
        assertEquals("1042", Naming.projectOf("[1042]周会"))
        assertNull(Naming.projectOf("周会[1042]"))
    }

    @Test fun byteBudgetCutsOnCodePointBoundary() {
        // The kept name is 1 + 4×4 + 4 = 21 bytes. A fifth emoji would make it 25, over the
        // 23-byte budget, so the cut falls between whole code points.
        val name = Naming.safeName("a/b:" + "😀".repeat(40) + ".m4a", maxBytes = 23)
        assertEquals("b" + "😀".repeat(4) + ".m4a", name)

        val base = Naming.meetingBase("😀".repeat(40), 0)
        assertTrue(base.toByteArray().size <= Naming.MAX_SEG_BYTES)
        val title = base.substringBeforeLast('_')
        // Each emoji is two UTF-16 chars, so title.length / 2 emoji are expected. A half surrogate
        // pair would break this equality.
        assertEquals("😀".repeat(title.length / 2), title)
        assertEquals("会议_", Naming.meetingBase(" .. ", 0).substring(0, 3))
    }

    @Test fun durationAndSize() {
        // Durations are truncated, so 5 999 ms shows as 00:05. Hours appear only past 59:59. 1 572
        // 864 is 1.5 × 1 048 576, and sizes below 1 024 stay a bare number with no unit.
        assertEquals("00:05", Naming.duration(5_999))
        assertEquals("59:59", Naming.duration(3_599_000))
        assertEquals("1:00:01", Naming.duration(3_601_000))
        assertEquals("1.5 MB", Naming.size(1_572_864))
        assertEquals("2 KB", Naming.size(2_048))
        assertEquals("1023", Naming.size(1_023))
    }
}
