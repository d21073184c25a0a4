/*
 * Wraps the live-meeting backend endpoints: starting a meeting, uploading numbered segment files,
 * closing the meeting with a segment total, polling status, listing the user's meetings and
 * downloading a QR image. Every call builds its request through Api.req, adds a Bearer token
 * except for the QR fetch, and runs synchronously with execute(), so it blocks the calling thread.
 * Each call reads the body as text, throws Api.errorOf on a non-2xx status, and otherwise parses
 * the JSON with opt defaults. The mid returned by start is the key that putSeg, end and status
 * take. start, putSeg and end use uploadClient(), whose timeouts follow the mutable timeouts
 * field, while status, mine and qrPng use the shorter-lived quick or precheck clients.
 */
package com.lanbevan.app.net

import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 实时会议接口：开会、传段、关会、查状态、我的会议、二维码。 */
object LiveApi {

    /**
     * Media type of the raw segment bytes that putSeg sends as its PUT body.
     */
    private val OCTET = "application/octet-stream".toMediaType()

    /**
     * Result of start. segSec and maxSegs have already been defaulted here, so callers never see a
     * missing or non-positive maxSegs.
     */
    data class Started(
        val mid: String,
        val viewUrl: String,
        val segSec: Int,
        val startedAt: Long,   // epoch ms
        val qrUrl: String,
        val maxSegs: Int,
    )

    /** 分段写入确认。state 原样取自后端，缺省为空串。 */
    data class SegAck(val n: Int, val state: String)

    /**
     * @param connectMs TCP 连接超时
     * @param writeMs   上传的 write 超时
     * @param readMs    读响应超时
     * @param callMs    单次调用的硬上限
     */
    data class Timeouts(
        val connectMs: Long = 20_000,
        val writeMs: Long = 60_000,
        val readMs: Long = 90_000,
        val callMs: Long = 20 * 60_000,
    )

    // 上传超时配置；uploadClient() 按当前值取客户端。
    @Volatile
    internal var timeouts: Timeouts = Timeouts()

    // 按 timeouts 值缓存上传客户端：值不变复用，值变了下次调用时重建。
    @Volatile
    private var upload: Pair<Timeouts, OkHttpClient>? = null

    /**
     * Reads timeouts once into t, so the cache check and the builder both use the same snapshot
     * even if another thread reassigns the field meanwhile.
     */
    internal fun uploadClient(): OkHttpClient {
        val t = timeouts
        // Timeouts is a data class, so equality is by value: assigning a new instance with
        // identical numbers still reuses the cached client.
        upload?.let { (cached, client) -> if (cached == t) return client }
        // newBuilder keeps Api.client's connection pool, dispatcher and interceptors and overrides
        // only the four timeouts.
        val client = Api.client.newBuilder()
            .connectTimeout(t.connectMs, TimeUnit.MILLISECONDS)
            .writeTimeout(t.writeMs, TimeUnit.MILLISECONDS)
            .readTimeout(t.readMs, TimeUnit.MILLISECONDS)
            .callTimeout(t.callMs, TimeUnit.MILLISECONDS)
            .build()
        // Two threads that both miss the cache may each build a client. Whichever pair is written
        // last is the one reused afterwards.
        upload = t to client
        return client
    }

    // 短操作客户端：由 Api.client 派生（共享连接池与调度器），读写超时 30s。
    private val quick: OkHttpClient by lazy {
        Api.client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // 录前预检专用：在 quick 基础上加 8s 整调用硬上限（含连接/DNS/重定向全程）。
    private val precheck: OkHttpClient by lazy {
        quick.newBuilder()
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    fun start(
        server: String,
        token: String,
        title: String,
        segSec: Int,
        device: String,
    ): Started {
        // The requested segSec is sent to the server, which may answer with a different value in
        // the response.
        val b = JSONObject().put("title", title).put("segSec", segSec).put("device", device)
        val req = Api.req("$server/api/live/start")
            .addHeader("Authorization", "Bearer $token")
            .post(b.toString().toRequestBody(Api.JSON))
            .build()
        // use closes the response on both the return and the throw paths, which releases the
        // pooled connection.
        uploadClient().newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The body is read before the status check so that Api.errorOf receives the server's
            // error text.
            if (!r.isSuccessful) throw Api.errorOf(r.code, text)
            val j = JSONObject(text)
            val mid = j.optString("mid")
            // A 2xx response without a mid, or with an empty one, is still treated as a failure,
            // and it carries the successful HTTP code.
            if (mid.isEmpty()) throw ApiException(r.code, "服务器没给会议编号")
            // Any field left out of the reply falls back here. A missing segSec keeps the
            // requested value, and maxSegs of 0 or -1 becomes DEFAULT_MAX_SEGS (49). timeOf turns
            // 1700000000 into 1700000000000, because a value of at most 99,999,999,999 is taken as
            // seconds, while a larger number such as 1700000000000 is kept as milliseconds.
            return Started(
                mid = mid,
                viewUrl = j.optString("viewUrl"),
                segSec = j.optInt("segSec", segSec),
                startedAt = timeOf(j.opt("startedAt")),
                qrUrl = j.optString("qrUrl"),
                maxSegs = j.optInt("maxSegs", 0).let { if (it > 0) it else DEFAULT_MAX_SEGS },
            )
        }
    }

    /**
     * 上传一个分段。[sha256] = 本段文件的 sha256，随查询参数发给后端。
     * 非 2xx 时抛 [Api.errorOf] 给出的异常（带 HTTP 状态码）。
     */
    fun putSeg(
        server: String,
        token: String,
        mid: String,
        n: Int,
        sha256: String,
        durMs: Long,
        startMs: Long,
        isFinal: Boolean,
        file: File,
    ): SegAck {
        // All segment metadata travels in the query string, and addQueryParameter percent-encodes
        // each value. isFinal is sent as "1" or "0".
        val url = "$server/api/live/seg".toHttpUrl().newBuilder()
            .addQueryParameter("mid", mid)
            .addQueryParameter("n", n.toString())
            .addQueryParameter("sha256", sha256)
            .addQueryParameter("durMs", durMs.toString())
            .addQueryParameter("startMs", startMs.toString())
            .addQueryParameter("final", if (isFinal) "1" else "0")
            .build()
        val req = Api.req(url.toString())
            .addHeader("Authorization", "Bearer $token")
            .put(file.asRequestBody(OCTET))
            .build()
        uploadClient().newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Api.errorOf(r.code, text)
            // If the body is empty or not valid JSON, the ack is not an error: it falls back to
            // the requested n and an empty state.
            val j = runCatching { JSONObject(text) }.getOrNull()
            return SegAck(
                n = j?.optInt("n", n) ?: n,
                state = j?.optString("state").orEmpty(),
            )
        }
    }

    /** 用总段数关会。 */
    fun end(server: String, token: String, mid: String, totalSegs: Int) {
        // totalSegs is whatever count the caller passes in. Nothing here checks it against the
        // segments actually uploaded.
        val b = JSONObject().put("mid", mid).put("totalSegs", totalSegs)
        val req = Api.req("$server/api/live/end")
            .addHeader("Authorization", "Bearer $token")
            .post(b.toString().toRequestBody(Api.JSON))
            .build()
        // On success the response body is read and discarded, and only a non-2xx status has an
        // effect.
        uploadClient().newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Api.errorOf(r.code, text)
        }
    }

    /** 每段转录状态与纪要。 */
    data class SegStatus(
        val n: Int,
        val startMs: Long,
        val durMs: Long,
        val state: String,
        val summaryMd: String,
        val error: String,
    )

    data class Status(
        val mid: String,
        val title: String,
        val status: String,
        val segSec: Int,
        val totalSegs: Int,
        val transcriptionPaused: Boolean,
        val pausedReason: String,
        val overallMd: String,
        val overallUptoSeg: Int,
        val segments: List<SegStatus>,
        val viewUrl: String,
        val qrUrl: String,
        // 以下字段后端未发时取缺省值 null/0/空串
        val needFullUpload: Boolean? = null,
        val autoEnded: String? = null,
        val autoEndedNote: String = "",
        val receivedSegs: Int = 0,
        val deposited: Deposited? = null,
    )

    /** 归档信息：位置、段数、时间。 */
    data class Deposited(val rel: String, val segs: Int, val at: Long)

    /**
     * Polling goes through quick (30s read/write) rather than the upload client, so a slow upload
     * timeout setting does not affect status checks.
     */
    fun status(server: String, token: String, mid: String): Status {
        val url = "$server/api/live/status".toHttpUrl().newBuilder()
            .addQueryParameter("mid", mid)
            .build()
        val req = Api.req(url.toString())
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        quick.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Api.errorOf(r.code, text)
            // JSONObject(text) throws JSONException when a 2xx body is not a JSON object. Unlike
            // putSeg, status does not recover from this.
            return parseStatus(JSONObject(text))
        }
    }

    /** 我的会议一项（GET /api/live/mine）。 */
    data class Mine(
        val mid: String,
        val title: String,
        val status: String,
        val startedAt: Long,  // epoch ms
        val endedAt: Long,    // epoch ms，缺省 0
        val segments: Int,
        val viewUrl: String,
    )

    /**
     * 我的会议列表。逐项宽松解析——字段用 optX 兜底，非对象或缺 mid 的项跳过；
     * 响应里没有 meetings 时返回空列表。
     */
    fun mine(server: String, token: String, forStart: Boolean = false): List<Mine> {
        val req = Api.req("$server/api/live/mine")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        (if (forStart) precheck else quick).newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Api.errorOf(r.code, text)
            // A missing or non-array meetings field returns an empty list rather than an error.
            val arr = JSONObject(text).optJSONArray("meetings") ?: return emptyList()
            return buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, which keeps the list aligned only
                    // with usable items.
                    val o = arr.optJSONObject(i) ?: continue
                    val mid = o.optString("mid")
                    if (mid.isEmpty()) continue
                    // segCountOf accepts either a number, taken as the count, or an array, whose
                    // length is used. Any other type counts as 0.
                    add(
                        Mine(
                            mid = mid,
                            title = o.optString("title"),
                            status = o.optString("status"),
                            startedAt = timeOf(o.opt("startedAt")),
                            endedAt = timeOf(o.opt("endedAt")),
                            segments = segCountOf(o.opt("segments")),
                            viewUrl = o.optString("viewUrl"),
                        ),
                    )
                }
            }
        }
    }

    /** 取二维码 PNG 字节（GET，短超时客户端）。 */
    fun qrPng(qrUrl: String): ByteArray {
        // The QR URL is used exactly as given, and no Authorization header is added.
        val req = Api.req(qrUrl).get().build()
        quick.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "二维码取不到（HTTP ${r.code}）")
            // A 2xx response with no body yields an empty array instead of throwing.
            return r.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Segment entries that are not objects are dropped, and fields missing from an entry default
     * to 0 or "".
     */
    internal fun parseStatus(j: JSONObject): Status {
        val segs = mutableListOf<SegStatus>()
        j.optJSONArray("segments")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                segs += SegStatus(
                    n = s.optInt("n"),
                    startMs = s.optLong("startMs"),
                    durMs = s.optLong("durMs"),
                    state = s.optString("state"),
                    summaryMd = s.optString("summaryMd"),
                    error = s.optString("error"),
                )
            }
        }
        // When overall is absent, overallMd is "" and overallUptoSeg is 0.
        val overall = j.optJSONObject("overall")
        // Segments are sorted by n, so entries without n (read as 0) come first. needFullUpload
        // stays null unless the key is present and non-null. strOrNull maps missing, JSON null and
        // empty strings to null. deposited is dropped entirely when its rel resolves to empty.
        return Status(
            mid = j.optString("mid"),
            title = j.optString("title"),
            status = j.optString("status"),
            segSec = j.optInt("segSec"),
            totalSegs = j.optInt("totalSegs"),
            transcriptionPaused = j.optBoolean("transcriptionPaused"),
            pausedReason = j.optString("pausedReason"),
            overallMd = overall?.optString("md").orEmpty(),
            overallUptoSeg = overall?.optInt("uptoSeg") ?: 0,
            segments = segs.sortedBy { it.n },
            viewUrl = j.optString("viewUrl"),
            qrUrl = j.optString("qrUrl"),
            needFullUpload = if (j.has("needFullUpload") && !j.isNull("needFullUpload")) j.optBoolean("needFullUpload") else null,
            autoEnded = strOrNull(j, "autoEnded"),
            autoEndedNote = strOrNull(j, "autoEndedNote").orEmpty(),
            receivedSegs = j.optInt("receivedSegs", 0),
            deposited = j.optJSONObject("deposited")?.let { dep ->
                Deposited(
                    rel = strOrNull(dep, "rel").orEmpty(),
                    segs = dep.optInt("segs", 0),
                    at = timeOf(dep.opt("at")),
                )
            }?.takeIf { it.rel.isNotEmpty() },
        )
    }

    // 字段缺/为 null 一律回 null（别让 optString 把 JSON null 写成字面 "null" 串）。
    private fun strOrNull(j: JSONObject, key: String): String? =
        if (!j.has(key) || j.isNull(key)) null else j.optString(key).ifEmpty { null }

    /** 宽松解析时间：数字按"秒 vs 毫秒"比大小判定（秒<1e11），字符串依次试 Instant、OffsetDateTime、纯数字，都不行回 0。 */
    internal fun timeOf(v: Any?): Long = when (v) {
        is Number -> v.toLong().let { if (it in 1..99_999_999_999L) it * 1000 else it } // 秒级(≈1e9) vs 毫秒级(≈1e12) 一刀切
        is String -> runCatching { Instant.parse(v).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(v).toInstant().toEpochMilli() }
            .recoverCatching { timeOf(v.toLong()) }
            .getOrDefault(0L)
        else -> 0L
    }

    /** segments 字段可能发整数(段数)，也可能发数组(段记录)。 */
    private fun segCountOf(v: Any?): Int = when (v) {
        is Number -> v.toInt()
        is JSONArray -> v.length()
        else -> 0
    }

    /** 后端未给 maxSegs（或不大于 0）时用的默认上限。 */
    internal const val DEFAULT_MAX_SEGS = 49
}
