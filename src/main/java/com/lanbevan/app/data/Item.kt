package com.lanbevan.app.data

/** 「记录」里的一条录音（自己录的、开会拼成的、导入的）。 */
data class Item(
    val id: String,
    val kind: Kind,
    val name: String,
    val createdAt: Long,            // epoch ms
    val durationMs: Long = 0,
    val bytes: Long = 0,
    val file: String = "",          // 手机上成品文件的绝对路径
    val rel: String = "",           // 服务器上的存放位置
    val state: State,
    val note: String = "",          // 给用户看的说明
    val session: String = "",       // 录音中的会话目录
    val error: String = "",         // 上次出错的原因
    val transcript: String = "",
    val doneAt: Long = 0,           // 上传完成时间，epoch ms
)

enum class Kind { RECORD, IMPORT }

enum class State { RECORDING, INTERRUPTED, READY, UPLOADING, UPLOADED, FAILED }
