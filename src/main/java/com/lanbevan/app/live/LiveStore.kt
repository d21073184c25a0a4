/*
 * Keeps the phone's meetings and upload tasks in memory in one singleton, mirrored into a single
 * JSON file in the app's files directory. init must run first: it sets the directory, loads the
 * file, and repairs states left behind by a crash. Each change that is written rewrites the whole
 * file and then posts a callback to each registered listener on the main thread. claimNext,
 * hasPendingWork and nextWakeAt hand task choice and timing to LiveRules, leaving out segment
 * tasks of meetings whose uploads the server stopped.
 */
package com.lanbevan.app.live

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanbevan.app.net.LiveApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 上传台账：应用 filesDir 下的一个 JSON 文件 live.json，两区段——会议表、任务表。
 *
 * - 原子写：先写临时文件再 rename，避免留下半截文件。
 * - 全部读写串行（synchronized）。
 */
object LiveStore {

    private const val FILE = "live.json"
    private const val TAG = "LiveStore"

    /**
     * Null until init; save and load return early while it is null, so changes made before init
     * stay in memory only and notify no listener.
     */
    private var dir: File? = null
    /**
     * Copy-on-write lets add and remove run without the object's lock while a posted callback
     * iterates the list.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var meetings = mutableListOf<Meeting>()
    private var tasks = mutableListOf<LiveTask>()

    @Synchronized
    fun init(ctx: Context) {
        // The application context is taken so the singleton holds no Activity.
        dir = ctx.applicationContext.filesDir
        load()
        // 进程或整机崩溃后：进行中的会议记为中断，没收到回执的上传算失败、回到待传。
        var dirty = false
        // Only a LIVE meeting not yet marked interrupted is changed, so dirty turns true just when
        // something really changed.
        meetings = meetings.map {
            if (it.phase == Phase.LIVE && !it.interrupted) { dirty = true; it.copy(interrupted = true) } else it
        }.toMutableList()
        tasks = tasks.map {
            // A task claimed before the process died goes back to PENDING, the state that
            // stopUploads and abandonExpired act on.
            if (it.state == TaskState.UPLOADING) { dirty = true; it.copy(state = TaskState.PENDING) } else it
        }.toMutableList()
        // A clean start with nothing to repair does not touch the disk.
        if (dirty) save()
    }

    // ---- 会议表 --------------------------------------------------------------------------------

    @Synchronized fun current(): Meeting? = meetings.maxByOrNull { it.startedAt }

    /** 主屏该展示的会议：进行中的，或没被隐藏的；取开始最晚的一场。 */
    @Synchronized
    fun shown(): Meeting? = meetings.filter { !(it.dismissed && it.phase != Phase.LIVE) }.maxByOrNull { it.startedAt }

    /**
     * Among several LIVE meetings the latest start wins; maxByOrNull keeps the first of equal
     * maxima in list order.
     */
    @Synchronized fun live(): Meeting? = meetings.filter { it.phase == Phase.LIVE }.maxByOrNull { it.startedAt }

    @Synchronized fun meeting(mid: String): Meeting? = meetings.firstOrNull { it.mid == mid }

    /**
     * Returns a new sorted list, newest first, so callers can iterate it outside the lock.
     */
    @Synchronized fun meetings(): List<Meeting> = meetings.sortedByDescending { it.startedAt }

    @Synchronized
    fun putMeeting(m: Meeting) {
        // Upsert by mid: an existing meeting is replaced at its position, otherwise the new one is
        // appended.
        val i = meetings.indexOfFirst { it.mid == m.mid }
        if (i >= 0) meetings[i] = m else meetings.add(m)
        save()
    }

    /** 原地改一个会议。没变就不写盘、不发事件。 */
    @Synchronized
    fun updateMeeting(mid: String, f: (Meeting) -> Meeting): Meeting? {
        val i = meetings.indexOfFirst { it.mid == mid }
        if (i < 0) return null
        val next = f(meetings[i])
        // The unchanged value is still returned, so null from this method means only that mid is
        // absent.
        if (next == meetings[i]) return next
        meetings[i] = next
        save()
        return next
    }

    /** 从这台手机忘掉一个已结束的会议（PC/服务器的记录不受影响）。返回是否真的删了。 */
    @Synchronized
    fun forget(mid: String): Boolean {
        val m = meetings.firstOrNull { it.mid == mid } ?: return false
        // A LIVE or any other non-ENDED meeting is left as it is and false is returned.
        if (m.phase != Phase.ENDED) return false
        meetings.removeAll { it.mid == mid }
        // The meeting's tasks are removed with it so none stay pointing at a missing meeting.
        tasks.removeAll { it.mid == mid }
        save()
        return true
    }

    // ---- 任务表 --------------------------------------------------------------------------------

    @Synchronized
    fun tasks(mid: String? = null): List<LiveTask> = tasks.filter { mid == null || it.mid == mid }

    @Synchronized fun task(key: String): LiveTask? = tasks.firstOrNull { it.key == key }

    @Synchronized
    fun addTask(t: LiveTask): Boolean {
        if (tasks.any { it.key == t.key }) return false  // 同键已存在=这段已入队
        tasks.add(t)
        save()
        return true
    }

    /**
     * Same contract as updateMeeting: null when the key is absent, and an equal result returns
     * without a write or callback.
     */
    @Synchronized
    fun updateTask(key: String, f: (LiveTask) -> LiveTask): LiveTask? {
        val i = tasks.indexOfFirst { it.key == key }
        if (i < 0) return null
        val next = f(tasks[i])
        if (next == tasks[i]) return next
        tasks[i] = next
        save()
        return next
    }

    /** 挑下一个该传的任务并原子地标记为上传中（同一把锁内：不会两边都挑到同一条）。 */
    @Synchronized
    fun claimNext(now: Long): LiveTask? {
        // 服务器停收中的会：它的分段不参与挑选，FULL 不受影响。
        val stopped = meetings.filter { it.uploadsStopped.isNotEmpty() }.map { it.mid }.toSet()
        // Only SEG tasks of stopped meetings drop out; FULL tasks of the same meeting stay in the
        // pool.
        val pickPool = if (stopped.isEmpty()) tasks
            else tasks.filterNot { it.kind == TaskKind.SEG && it.mid in stopped }
        // A task whose meeting is missing gets start time 0 for LiveRules' ordering.
        val pick = LiveRules.pick(pickPool, { mid -> meetings.firstOrNull { it.mid == mid }?.startedAt ?: 0L }, now)
            ?: return null
        // The lock is reentrant, so updateTask runs under the same hold; the returned copy is
        // UPLOADING with updatedAt set to now.
        return updateTask(pick.key) { it.copy(state = TaskState.UPLOADING, updatedAt = now) }
    }

    /** 有待办吗。服务器停收中的会的分段不算待办。 */
    @Synchronized
    fun hasPendingWork(): Boolean = active().any { !it.terminal }

    @Synchronized
    fun nextWakeAt(): Long? = LiveRules.nextWakeAt(active())

    /**
     * Not synchronized itself; it is called only from synchronized methods, which already hold the
     * lock.
     */
    private fun active(): List<LiveTask> {
        val stopped = meetings.filter { it.uploadsStopped.isNotEmpty() }.map { it.mid }.toSet()
        return if (stopped.isEmpty()) tasks
            else tasks.filterNot { it.kind == TaskKind.SEG && it.mid in stopped }
    }

    /**
     * 停这场会议的分段上传：原因写入会议，所有仍在待传的分段直接 ABANDONED。
     * FULL 不受影响。返回放弃条数。幂等。
     */
    @Synchronized
    fun stopUploads(mid: String, reason: String, now: Long): Int {
        var n = 0
        // The reason is stored only once; a later call keeps the first reason but still sweeps
        // tasks.
        meetings.indexOfFirst { it.mid == mid }.let { i ->
            if (i >= 0 && meetings[i].uploadsStopped.isEmpty())
                meetings[i] = meetings[i].copy(uploadsStopped = reason)
        }
        // Only PENDING SEG tasks are abandoned; an UPLOADING segment and every FULL task are left
        // untouched.
        for (i in tasks.indices) {
            val t = tasks[i]
            if (t.mid == mid && t.kind == TaskKind.SEG && t.state == TaskState.PENDING) {
                tasks[i] = t.copy(
                    state = TaskState.ABANDONED,
                    error = "服务器不再收这场会的录音：$reason",
                    updatedAt = now
                )
                n++
            }
        }
        // Saves even when nothing changed, so listeners fire on every call.
        save()
        return n
    }

    /** 把已过所属会议截止时间的 PENDING 任务直接放弃。返回放弃条数。幂等。 */
    @Synchronized
    fun abandonExpired(now: Long): Int {
        var n = 0
        for (i in tasks.indices) {
            val t = tasks[i]
            if (t.state != TaskState.PENDING) continue
            val m = meetings.firstOrNull { it.mid == t.mid }
            // Missing meetings pass null to deadlineOf, which decides their deadline.
            val deadline = LiveRules.deadlineOf(m)
            // now equal to the deadline already counts: deadline 1000 and now 1000 abandons the
            // task.
            if (now >= deadline) {
                tasks[i] = t.copy(
                    state = TaskState.ABANDONED,
                    error = "会议结束 30 分钟后仍没传上去，已放弃（服务器缺段时手机会补传整场录音）",
                    updatedAt = now
                )
                n++
            }
        }
        // Nothing expired means no write and no callback.
        if (n > 0) save()
        return n
    }

    // ---- 事件 ---------------------------------------------------------------------------------

    /** 注册后、数据有变时主线程回调。页面在 onDestroy 必须去注册。 */
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Lets tests drop listeners left by earlier tests.
     */
    internal fun clearListenersForTest() { listeners.clear() }

    // ---- 落盘 --------------------------------------------------------------------------------

    private fun save() {
        // Without init there is nothing to write and no listener is told.
        val d = dir ?: return
        val root = JSONObject()
            .put("meetings", JSONArray().also { a -> meetings.forEach { a.put(toJson(it)) } })
            .put("tasks", JSONArray().also { a -> tasks.forEach { a.put(toJson(it)) } })
        val file = File(d, FILE)
        // The temporary file sits in the same directory, so the rename stays on one file system.
        val tmp = File(d, ".$FILE.part")
        try {
            tmp.writeText(root.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                // When rename fails the copy overwrites the live file in place, which is not
                // atomic.
                tmp.copyTo(file, overwrite = true); tmp.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "台账写盘失败", e)  // 此刻断电：磁盘上仍是上一版完整文件
        }
        // Posted even if the write failed; runCatching keeps one throwing listener from stopping
        // the rest, and callbacks run later on the main thread, outside the lock.
        main.post { listeners.forEach { runCatching { it() } } }
    }

    private fun load() {
        // Cleared first, so a missing file leaves both lists empty.
        meetings = mutableListOf(); tasks = mutableListOf()
        val d = dir ?: return
        val file = File(d, FILE)
        if (!file.isFile) return
        try {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val ms = root.optJSONArray("meetings") ?: JSONArray()
            // A bad entry is dropped on its own by meetingOf, but an element that is not an object
            // throws and lands in the catch below, keeping whatever was added before it.
            for (i in 0 until ms.length()) meetingOf(ms.getJSONObject(i))?.let { meetings.add(it) }
            val ts = root.optJSONArray("tasks") ?: JSONArray()
            for (i in 0 until ts.length()) taskOf(ts.getJSONObject(i))?.let { tasks.add(it) }
        } catch (e: Exception) {
            // 坏了就另存一份，内存从空起步；磁盘上那份留着供手捞。
            Log.e(TAG, "台账解析失败，已另存", e)
            // The timestamped copy never overwrites an older one; a failed copy is ignored, and
            // the next save replaces the original file.
            runCatching { file.copyTo(File(d, "$FILE.broken-${System.currentTimeMillis()}"), overwrite = false) }
        }
    }

    /**
     * Enums are stored by name, and the keys match those read back by meetingOf.
     */
    private fun toJson(m: Meeting) = JSONObject()
        .put("mid", m.mid).put("title", m.title).put("viewUrl", m.viewUrl).put("qrUrl", m.qrUrl)
        .put("segSec", m.segSec).put("startedAt", m.startedAt).put("dir", m.dir)
        .put("phase", m.phase.name).put("interrupted", m.interrupted)
        .put("totalSegs", m.totalSegs).put("recordedMs", m.recordedMs)
        .put("endedAt", m.endedAt).put("endReason", m.endReason)
        .put("assembled", m.assembled).put("fullItemId", m.fullItemId)
        .put("fullHandedOff", m.fullHandedOff).put("fullError", m.fullError).put("appTooOld", m.appTooOld)
        .put("dismissed", m.dismissed)
        .put("firstSegSec", m.firstSegSec).put("maxSegs", m.maxSegs).put("fullDecision", m.fullDecision)
        .put("uploadsStopped", m.uploadsStopped)
        .put("closedByWeb", m.closedByWeb)
        .put("depositedRel", m.depositedRel)

    /**
     * Only mid is required; a missing phase reads as LIVE, while an unknown phase name makes
     * valueOf throw and skips the whole meeting.
     */
    private fun meetingOf(j: JSONObject): Meeting? = try {
        Meeting(
            mid = j.getString("mid"), title = j.optString("title"), viewUrl = j.optString("viewUrl"),
            qrUrl = j.optString("qrUrl"), segSec = j.optInt("segSec", MeetingService.DEFAULT_SEG_SEC),
            startedAt = j.optLong("startedAt"), dir = j.optString("dir"),
            phase = Phase.valueOf(j.optString("phase", "LIVE")),
            interrupted = j.optBoolean("interrupted"),
            totalSegs = j.optInt("totalSegs"), recordedMs = j.optLong("recordedMs"),
            endedAt = j.optLong("endedAt"), endReason = j.optString("endReason"),
            assembled = j.optBoolean("assembled"), fullItemId = j.optString("fullItemId"),
            fullHandedOff = j.optBoolean("fullHandedOff"), fullError = j.optString("fullError"),
            appTooOld = j.optBoolean("appTooOld"), dismissed = j.optBoolean("dismissed"),
            firstSegSec = j.optInt("firstSegSec", j.optInt("segSec", MeetingService.DEFAULT_SEG_SEC)),
            maxSegs = j.optInt("maxSegs", LiveApi.DEFAULT_MAX_SEGS),
            fullDecision = j.optString("fullDecision"),
            uploadsStopped = j.optString("uploadsStopped"),
            closedByWeb = j.optBoolean("closedByWeb"),
            depositedRel = j.optString("depositedRel")
        )
    } catch (e: Exception) { Log.w(TAG, "跳过一条解析不了的会议", e); null }

    /**
     * Keys match those read back by taskOf; kind and state are stored by name.
     */
    private fun toJson(t: LiveTask) = JSONObject()
        .put("mid", t.mid).put("kind", t.kind.name).put("n", t.n).put("file", t.file)
        .put("bytes", t.bytes).put("frames", t.frames).put("startMs", t.startMs).put("durMs", t.durMs)
        .put("sha256", t.sha256).put("final", t.final).put("totalSegs", t.totalSegs)
        .put("state", t.state.name).put("attempts", t.attempts).put("nextAt", t.nextAt)
        .put("error", t.error).put("code", t.code)
        .put("createdAt", t.createdAt).put("updatedAt", t.updatedAt)

    /**
     * mid and kind are required and skip the task when absent or unknown; a missing state reads as
     * PENDING.
     */
    private fun taskOf(j: JSONObject): LiveTask? = try {
        LiveTask(
            mid = j.getString("mid"), kind = TaskKind.valueOf(j.getString("kind")),
            n = j.optInt("n"), file = j.optString("file"), bytes = j.optLong("bytes"),
            frames = j.optLong("frames"), startMs = j.optLong("startMs"), durMs = j.optLong("durMs"),
            sha256 = j.optString("sha256"), final = j.optBoolean("final"), totalSegs = j.optInt("totalSegs"),
            state = TaskState.valueOf(j.optString("state", "PENDING")),
            attempts = j.optInt("attempts"), nextAt = j.optLong("nextAt"),
            error = j.optString("error"), code = j.optInt("code"),
            createdAt = j.optLong("createdAt"), updatedAt = j.optLong("updatedAt")
        )
    } catch (e: Exception) { Log.w(TAG, "跳过一条解析不了的上传任务", e); null }
}
