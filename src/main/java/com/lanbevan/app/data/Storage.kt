package com.lanbevan.app.data

import android.content.Context
import java.io.File

/** 应用自己的文件夹：都在 filesDir 下。 */
object Storage {

    /** 录音中的会话暂存（每条一个子目录）。 */
    fun sessionsDir(ctx: Context): File = sub(ctx, "sessions")

    /** 封装好的成品录音。 */
    fun recordingsDir(ctx: Context): File = sub(ctx, "recordings")

    /** 开会分段（每场一个子目录）。 */
    fun meetingsDir(ctx: Context): File = sub(ctx, "meetings")

    private fun sub(ctx: Context, name: String): File = File(ctx.filesDir, name).apply { mkdirs() }

    /** 删文件或整个目录，只删 filesDir 里面的；空路径、外面的路径一律不删，返回 false。 */
    fun deleteOwned(ctx: Context, path: String): Boolean {
        if (path.isBlank()) return false
        val root = ctx.filesDir.canonicalFile
        val f = File(path).canonicalFile
        if (!f.path.startsWith(root.path + File.separator)) return false
        return f.deleteRecursively()
    }

    /** [dir] 里还没有的文件名："a.m4a"、"a (2).m4a"、"a (3).m4a"… */
    fun unique(dir: File, name: String): File {
        val stem = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var f = File(dir, name)
        var n = 2
        while (f.exists()) {
            f = File(dir, if (ext.isEmpty()) "$stem ($n)" else "$stem ($n).$ext")
            n++
        }
        return f
    }

    /** filesDir 所在分区的可用空间（字节）。 */
    fun freeBytes(ctx: Context): Long = ctx.filesDir.usableSpace
}
