package com.lanbevan.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 录音台账：应用 filesDir 下的一个 JSON 文件 library.json。
 *
 * - 原子写：先写临时文件再 rename，避免留下半截文件。
 * - 全部读写串行（synchronized）。
 */
object Library {

    private const val FILE = "library.json"
    private const val TAG = "Library"

    private var dir: File? = null
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var items = mutableListOf<Item>()

    @Synchronized
    fun init(ctx: Context) {
        dir = ctx.applicationContext.filesDir
        load()
        // 崩溃时正在上传的：结果不明，回到 READY 等再传。
        var dirty = false
        items = items.map {
            if (it.state == State.UPLOADING) { dirty = true; it.copy(state = State.READY) } else it
        }.toMutableList()
        if (dirty) save()
    }

    /** 全部条目，新的在前。 */
    @Synchronized fun items(): List<Item> = items.sortedByDescending { it.createdAt }

    @Synchronized fun get(id: String): Item? = items.firstOrNull { it.id == id }

    /** 按 id 替换，没有就加上。 */
    @Synchronized
    fun upsert(item: Item) {
        val i = items.indexOfFirst { it.id == item.id }
        if (i >= 0) items[i] = item else items.add(item)
        save()
    }

    /** 原地改一条。不存在回 null；没变就不写盘、不发事件。 */
    @Synchronized
    fun update(id: String, f: (Item) -> Item): Item? {
        val i = items.indexOfFirst { it.id == id }
        if (i < 0) return null
        val next = f(items[i])
        if (next == items[i]) return next
        items[i] = next
        save()
        return next
    }

    /** 删一条（只动台账，不删文件）。返回是否真的删了。 */
    @Synchronized
    fun remove(id: String): Boolean {
        if (!items.removeAll { it.id == id }) return false
        save()
        return true
    }

    // ---- 事件 ---------------------------------------------------------------------------------

    /** 注册后、数据有变时主线程回调。页面在销毁时必须去注册。 */
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    // ---- 落盘 --------------------------------------------------------------------------------

    private fun save() {
        val d = dir ?: return
        val root = JSONObject().put("items", JSONArray().also { a -> items.forEach { a.put(toJson(it)) } })
        val file = File(d, FILE)
        val tmp = File(d, ".$FILE.part")
        try {
            tmp.writeText(root.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true); tmp.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "台账写盘失败", e)
        }
        main.post { listeners.forEach { runCatching { it() } } }
    }

    private fun load() {
        items = mutableListOf()
        val d = dir ?: return
        val file = File(d, FILE)
        if (!file.isFile) return
        try {
            val arr = JSONObject(file.readText(Charsets.UTF_8)).optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) itemOf(arr.getJSONObject(i))?.let { items.add(it) }
        } catch (e: Exception) {
            // 坏了就另存一份，内存从空起步。
            Log.e(TAG, "台账解析失败，已另存", e)
            runCatching { file.copyTo(File(d, "$FILE.broken-${System.currentTimeMillis()}"), overwrite = false) }
        }
    }

    private fun toJson(it: Item) = JSONObject()
        .put("id", it.id).put("kind", it.kind.name).put("name", it.name).put("createdAt", it.createdAt)
        .put("durationMs", it.durationMs).put("bytes", it.bytes).put("file", it.file).put("rel", it.rel)
        .put("state", it.state.name).put("note", it.note).put("session", it.session)
        .put("error", it.error).put("transcript", it.transcript).put("doneAt", it.doneAt)

    private fun itemOf(j: JSONObject): Item? = try {
        Item(
            id = j.getString("id"), kind = Kind.valueOf(j.optString("kind", "RECORD")),
            name = j.optString("name"), createdAt = j.optLong("createdAt"),
            durationMs = j.optLong("durationMs"), bytes = j.optLong("bytes"),
            file = j.optString("file"), rel = j.optString("rel"),
            state = State.valueOf(j.optString("state", "READY")),
            note = j.optString("note"), session = j.optString("session"),
            error = j.optString("error"), transcript = j.optString("transcript"),
            doneAt = j.optLong("doneAt"),
        )
    } catch (e: Exception) { Log.w(TAG, "跳过一条解析不了的条目", e); null }
}
