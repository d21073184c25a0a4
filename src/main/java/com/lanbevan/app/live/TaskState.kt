/*
 * Lists five task states, PENDING through ABANDONED, with no data or behavior.
 */
package com.lanbevan.app.live

enum class TaskState { PENDING, UPLOADING, DONE, FAILED, ABANDONED }
