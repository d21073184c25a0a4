package com.lanbevan.app.data

import java.io.File

/** 条目状态能往哪走。 */
object Transitions {

    /** 能上传：READY 或 FAILED，且成品文件还在手机上。 */
    fun canUpload(item: Item): Boolean =
        (item.state == State.READY || item.state == State.FAILED) &&
            item.file.isNotEmpty() && File(item.file).isFile
}
