package com.lanbevan.app.rec

import android.content.Context
import android.util.Log
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import java.io.File

/**
 * 单条录音的恢复：上次没录完（进程被杀、保存出错）的条目，
 * 会话目录里有录到的 audio.aac 就封装成成品，什么都没有就连目录一起删掉。
 */
object Recovery {
    private const val TAG = "Recovery"

    fun run(ctx: Context) {
        for (item in Library.items()) {
            if (item.state != State.RECORDING && item.state != State.INTERRUPTED) continue
            // 正在录的这条不碰
            val now = RecorderState.current
            if (now.active && now.itemId == item.id) continue
            try {
                recover(ctx, item)
            } catch (e: Exception) {
                Log.e(TAG, "整理录音 ${item.id} 出错", e)
                // 文件留着，下次打开 App 再试
                Library.update(item.id) {
                    it.copy(state = State.INTERRUPTED, error = "整理录音时出错：${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun recover(ctx: Context, item: Item) {
        val session = File(item.session)
        val aac = File(session, "audio.aac")
        val fin = if (item.session.isNotEmpty() && aac.isFile && aac.length() > 0) {
            Finalizer.finalize(session, Storage.recordingsDir(ctx), item.name.substringBeforeLast('.'))
        } else null
        if (fin == null) {
            // 没录到能用的：条目和会话目录都不要了
            Library.remove(item.id)
            Storage.deleteOwned(ctx, item.session)
            return
        }
        Library.update(item.id) {
            it.copy(
                state = State.READY,
                file = fin.file.absolutePath,
                name = fin.file.name,
                rel = Naming.relForRecording(fin.file.name),
                durationMs = fin.durationMs,
                bytes = fin.bytes,
                note = "录音中途被打断，已保存录到的部分",
                error = "",
            )
        }
        Storage.deleteOwned(ctx, item.session)
    }
}
