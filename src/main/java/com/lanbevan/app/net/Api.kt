package com.lanbevan.app.net

import com.lanbevan.app.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 服务器接口的公共部分：共享客户端、带版本号的请求、错误解析；登录与整文件上传。 */
object Api {

    /** 全 App 共用一个客户端（连接池、调度器）；别的客户端从它派生。 */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    private val OCTET = "application/octet-stream".toMediaType()

    /** 请求都带上 App 版本号，服务器据此对太旧的版本回 426。 */
    fun req(url: String): Request.Builder =
        Request.Builder().url(url).header("X-App-Version", BuildConfig.VERSION_CODE.toString())

    /** 非 2xx 的异常：body 是 {"error": "..."} 时取那段文字，否则为空。 */
    fun errorOf(code: Int, body: String): ApiException {
        val msg = runCatching {
            JSONObject(body).let { if (it.isNull("error")) "" else it.optString("error") }
        }.getOrDefault("")
        return ApiException(code, msg)
    }

    /** 登录，返回 token。 */
    fun login(server: String, username: String, password: String, device: String): String {
        val b = JSONObject().put("username", username).put("password", password).put("device", device)
        val req = req("$server/api/auth/login").post(b.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            val token = runCatching { JSONObject(text).optString("token") }.getOrNull().orEmpty()
            if (token.isEmpty()) throw ApiException(r.code, "服务器没给登录凭证")
            return token
        }
    }

    /** 上传一整个录音文件到 [rel]，返回服务器实际存放的位置。 */
    fun upload(server: String, token: String, rel: String, file: File, sha256: String): String {
        val url = "$server/api/upload".toHttpUrl().newBuilder()
            .addQueryParameter("rel", rel)
            .addQueryParameter("sha256", sha256)
            .build()
        val req = req(url.toString())
            .addHeader("Authorization", "Bearer $token")
            .put(file.asRequestBody(OCTET))
            .build()
        // 大文件：用长超时的上传客户端。
        LiveApi.uploadClient().newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            return runCatching { JSONObject(text).optString("rel") }.getOrNull().orEmpty().ifEmpty { rel }
        }
    }
}
