package com.lanbevan.app.live

/**
 * 整场录音的结局（[Meeting.fullDecision]），由 [LiveFinish] 判定。
 */
object FullDecision {
    /** 这场会没有整场录音条目，不用问服务器。 */
    const val NONE = "none"

    /** 服务器的分片齐了，整场录音用服务器合成的那份。 */
    const val SERVER = "server"

    /** 整场录音从手机上传（服务器要求补传、缺段、没给存件，或从没收到过这场）。 */
    const val UPLOAD = "upload"

    /** 时限内服务器没给结论，留给用户手动上传。 */
    const val MANUAL = "manual"
}
