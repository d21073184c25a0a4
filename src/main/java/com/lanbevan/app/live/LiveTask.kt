/*
 * Holds one upload job as an immutable record, keyed by meeting, kind and segment number, with
 * retry bookkeeping that callers replace through copy.
 */
package com.lanbevan.app.live

/** 一个上传任务。key = mid/kind/n。 */
data class LiveTask(
    val mid: String,
    val kind: TaskKind,
    val n: Int,                      // 段号
    val file: String = "",
    val bytes: Long = 0,
    val frames: Long = 0,
    val startMs: Long = 0,
    val durMs: Long = 0,
    val sha256: String = "",
    val final: Boolean = false,
    val totalSegs: Int = 0,          // 仅 END 用
    val state: TaskState = TaskState.PENDING,
    val attempts: Int = 0,
    val nextAt: Long = 0,
    val error: String = "",
    val code: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    val key: String get() = "$mid/$kind/$n"
    /**
     * A task counts as finished once it is DONE, FAILED or ABANDONED; any other state is still
     * live.
     */
    val terminal: Boolean get() = state == TaskState.DONE || state == TaskState.FAILED || state == TaskState.ABANDONED
}
