/*
 * Appends encoded frames to one file and creates parent directories on open. Writes before open or
 * after close are dropped because fos is null, and close forces data to disk before releasing the
 * stream.
 */
package com.lanbevan.app.core

import java.io.File
import java.io.FileOutputStream

/**
 * 管线的文件输出端。单文件追加写（append），续录不重写已有内容。
 *
 * close 时先 flush + fsync 再关闭，出错都忽略。
 */
class FileFrameSink(private val file: File) : FrameSink {

    private var fos: FileOutputStream? = null

    override fun open() {
        file.parentFile?.mkdirs()
        fos = FileOutputStream(file, true)
    }

    override fun write(frame: ByteArray, off: Int, len: Int) {
        fos?.write(frame, off, len)
    }

    override fun close() {
        val stream = fos ?: return
        // Cleared first so a second close returns at once.
        fos = null
        runCatching { stream.flush(); stream.fd.sync() }
        runCatching { stream.close() }
    }
}
