/*
 * Moves each ENDING meeting through its end-of-meeting steps, one pass per sweep call, keeping
 * progress in the meeting record so a later pass resumes where an earlier one stopped. A pass
 * waits for assembly and a terminal END task. It then asks decide for an outcome, applies that
 * outcome to the whole-recording item and hands an UPLOAD outcome to the upload service. Only when
 * every task is terminal does it delete the segment directory and mark the meeting ENDED.
 * nextCheck throttles status queries per meeting, and waitingForServer and handOffPending tell the
 * caller's loop whether to keep running.
 */
package com.lanbevan.app.live

import android.content.Context
import android.util.Log
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.data.Transitions
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.LiveApi
import com.lanbevan.app.upload.UploadService
import java.io.File

/**
 * 会末收尾：等这场的 END 任务到终态，查服务器 status 定整场录音的结局（[Meeting.fullDecision]），
 * 按结局处置整场录音条目，最后删掉这场会的段目录并把会标成 ENDED。
 *  - [FullDecision.SERVER]：服务器分片齐了——条目改登记成服务器的存件。
 *  - [FullDecision.UPLOAD]：整场录音从手机补传，交给上传服务。
 *  - [FullDecision.MANUAL]：时限内没结论，在条目上注明让用户手动上传。
 *  - [FullDecision.NONE]：没有整场录音条目。
 */
object LiveFinish {

    private const val TAG = "LiveFinish"

    /** 会结束后最多等服务器给结论的时长：45 分钟。 */
    const val DECIDE_WITHIN_MS = 45 * 60_000L

    /**
     * Earliest time of the next status query per meeting id. It is held only in memory and is
     * dropped when the meeting ends.
     */
    private val nextCheck = HashMap<String, Long>()

    /** 同一场会两次查 status 之间的最小间隔。 */
    @Volatile internal var statusEveryMs = 30_000L

    /**
     * 推进一轮，返回有没有动静（调用方的循环据此续跑）。
     */
    @Synchronized fun sweep(ctx: Context): Boolean {
        // One timestamp serves the whole pass, so the deadline and the throttle checks compare
        // against the same instant.
        val now = LiveUploader.now()
        var progressed = false
        for (m0 in LiveStore.meetings().filter { it.phase == Phase.ENDING }) {
            var m = m0
            if (!m.assembled) continue
            // 上传闸已停却还有排着的 SEG：再停一遍
            if (m.uploadsStopped.isNotEmpty() && LiveStore.tasks(m.mid)
                    .any { it.kind == TaskKind.SEG && it.state == TaskState.PENDING }) {
                LiveStore.stopUploads(m.mid, m.uploadsStopped, now)
            }
            // 此场 END 没有或还没到终态：先不动
            val tasks = LiveStore.tasks(m.mid)
            // A meeting with no END task is skipped on every pass, so it stays ENDING.
            val end = tasks.find { it.kind == TaskKind.END } ?: continue
            if (!end.terminal) continue

            // The outcome is decided only once. After a non-empty value is stored, later passes
            // skip decide entirely.
            if (m.fullDecision.isEmpty()) {
                val (decided, deposited) = decide(ctx, m, now)
                if (decided.isNotEmpty()) {
                    m = LiveStore.updateMeeting(m.mid) {
                        it.copy(fullDecision = decided,
                            depositedRel = deposited?.rel ?: "")
                    } ?: continue
                    // SERVER with a deposit re-registers the item. Every other outcome goes to
                    // noteOnTheItem, which writes a note only for MANUAL and UPLOAD.
                    if (decided == FullDecision.SERVER && deposited != null) adoptDeposit(m, deposited, now)
                    else noteOnTheItem(m)
                    progressed = true
                }
            }
            // The hand-off is retried on each pass until enqueue succeeds; after that, the stored
            // flag stops it from being repeated.
            if (m.fullDecision == FullDecision.UPLOAD && !m.fullHandedOff && handOff(ctx, m)) {
                m = LiveStore.updateMeeting(m.mid) { it.copy(fullHandedOff = true) } ?: continue
                progressed = true
            }
            // The directory is kept until the outcome is settled and, for UPLOAD, until the
            // hand-off has gone through.
            if (m.fullDecision.isEmpty()
                || (m.fullDecision == FullDecision.UPLOAD && !m.fullHandedOff)) continue
            if (tasks.any { !it.terminal }) continue // 这场还有任务没到终态

            // ENDED is set only after the directory delete, so the phase change is the last step
            // for the meeting.
            Storage.deleteOwned(ctx, m.dir)
            LiveStore.updateMeeting(m.mid) { it.copy(phase = Phase.ENDED) }
            nextCheck.remove(m.mid)
            progressed = true
        }
        return progressed
    }

    /**
     * 此刻有场会的整场结局还在等服务器的 status（未过时限、END 已到终态）——机器该醒着查。
     */
    fun waitingForServer(now: Long = LiveUploader.now()): Boolean =
        LiveStore.meetings().any { m ->
            if (m.phase != Phase.ENDING || !m.assembled || m.fullDecision.isNotEmpty()) return@any false
            if (now > m.endedAt + DECIDE_WITHIN_MS) return@any false // 过时限了，下一轮就判掉，用不着赶着醒
            // This is true only when an END task exists and is terminal; a missing END yields
            // null, which is not true.
            LiveStore.tasks(m.mid).find { it.kind == TaskKind.END }?.terminal == true
        }

    /**
     * 有场会判了 [FullDecision.UPLOAD] 却还没交给上传服务。
     */
    fun handOffPending(): Boolean =
        LiveStore.meetings().any {
            it.phase == Phase.ENDING && it.fullDecision == FullDecision.UPLOAD && !it.fullHandedOff
        }

    /**
     * 判这场会的结局，返回结局与服务器的存件；结局为空 = 这轮还定不了，下轮再查。
     */
    private fun decide(ctx: Context, m: Meeting, now: Long): Pair<String, LiveApi.Deposited?> {
        // With no whole-recording item, the outcome is NONE without contacting the server, even
        // before the deadline.
        if (m.fullItemId.isEmpty()) return FullDecision.NONE to null
        // The deadline is checked before the throttle, so an expired meeting is settled even
        // inside a throttle interval. For example, endedAt 0 and now 2_700_001 gives MANUAL.
        if (now > m.endedAt + DECIDE_WITHIN_MS) return FullDecision.MANUAL to null // 过了时限，留给用户手动上传
        val last = nextCheck[m.mid] ?: 0L
        if (now < last) return "" to null
        // The slot is reserved before querying, so failures and the unregistered case also wait a
        // full interval. A query at 100_000 blocks the next one until 130_000.
        nextCheck[m.mid] = now + statusEveryMs
        val prefs = Prefs(ctx)
        if (!prefs.registered) return "" to null // 没注册，等注册成了再说
        val st = try {
            LiveApi.status(prefs.server, prefs.token, m.mid)
        } catch (e: ApiException) {
            // Only 404 counts as a verdict; any other API error is retried after the interval.
            if (e.code != 404) return "" to null
            return FullDecision.UPLOAD to null  // 服务器没有这场会
        } catch (e: Exception) {
            Log.w(TAG, "查 status 没成（${m.mid}），过一会儿再查", e)
            return "" to null
        }
        val dep = st.deposited
        return when {
            // needFullUpload is nullable, and null means the server is still undecided, so it is
            // queried again until the deadline.
            st.needFullUpload == null -> "" to null // 服务器没给结论
            st.needFullUpload -> FullDecision.UPLOAD to null
            dep == null -> FullDecision.UPLOAD to null
            // For example, a deposit of 7 segments against totalSegs 8 gives UPLOAD, and the
            // deposit is still returned so its rel is saved on the meeting.
            dep.segs < m.totalSegs -> FullDecision.UPLOAD to dep // 服务器缺段
            else -> FullDecision.SERVER to dep
        }
    }

    /**
     * server 结局：把这场的整场录音条目改登记成服务器的存件，本机文件按存件名改名。
     * 只碰 READY/FAILED 的条目。
     */
    private fun adoptDeposit(m: Meeting, dep: LiveApi.Deposited, now: Long) {
        val item = Library.get(m.fullItemId) ?: return
        if (item.state != State.READY && item.state != State.FAILED) return
        val src = File(item.file)
        var want = Naming.safeName(dep.rel.substringAfterLast('/'))
        // The local extension wins. "x.wav" becomes "x.aac" for an aac file, and a name with no
        // dot, such as "x", becomes "x.aac".
        if (!want.substringAfterLast('.', "").equals(src.extension, ignoreCase = true)) {
            want = want.substringBeforeLast('.') + "." + src.extension
        }
        val file = if (src.isFile && src.name != want) {
            // Without a parent directory the whole adoption is abandoned and the item is left
            // unchanged.
            val to = Storage.unique(src.parentFile ?: return, want)
            // If the rename fails, the old file is kept but the record is still switched to the
            // deposit.
            if (src.renameTo(to)) to else src
        } else src
        // doneAt takes the deposit's time when it is positive and otherwise falls back to this
        // pass's time.
        Library.update(item.id) {
            it.copy(
                name = file.name,
                file = file.absolutePath, rel = dep.rel,
                state = State.UPLOADED, transcript = "",
                note = "整场录音已由服务器合成，完整纪要稍后在「记录」里",
                doneAt = dep.at.takeIf { at -> at > 0 } ?: now,
            )
        }
    }

    /**
     * 把结局注记到整场录音条目上；只碰 READY/FAILED 的条目，只注记 manual 与 upload 两种结局。
     */
    private fun noteOnTheItem(m: Meeting) {
        if (m.fullItemId.isEmpty()) return
        val note = when (m.fullDecision) {
            FullDecision.MANUAL ->
                "服务器 45 分钟内没确认这场会的整场录音；「记录」里迟迟没有完整纪要的话，点「上传整场」"
            FullDecision.UPLOAD ->
                "服务器缺段或没投递，整场录音从手机补传"
            else -> return
        }
        Library.update(m.fullItemId) {
            // The state is checked inside the update, against the item as it is at write time.
            if (it.state != State.READY && it.state != State.FAILED) it else it.copy(note = note)
        }
    }

    /**
     * 把整场录音交给上传队列。返回交没交成：交不成下一轮再交；无条目或不可上传时视为已交。
     */
    private fun handOff(ctx: Context, m: Meeting): Boolean {
        // A missing item or one that cannot be uploaded counts as handed off, so the meeting can
        // still finish.
        if (m.fullItemId.isEmpty()) return true
        val item = Library.get(m.fullItemId) ?: return true
        if (!Transitions.canUpload(item)) return true
        val sent = UploadService.enqueue(ctx, listOf(item.id))
        if (!sent) Log.w(TAG, "整场录音没能交给上传服务（多半是 App 在后台），等打开 App 时再交")
        return sent
    }

    /**
     * Clears the throttle so each test starts with immediate status queries.
     */
    @Synchronized internal fun resetForTest() { nextCheck.clear() }
}
