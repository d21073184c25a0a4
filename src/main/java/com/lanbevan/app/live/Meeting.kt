package com.lanbevan.app.live

import com.lanbevan.app.net.LiveApi

/** 一场多段会议。 */
data class Meeting(
    val mid: String, val title: String, val viewUrl: String, val qrUrl: String,
    val segSec: Int, val startedAt: Long, val dir: String,
    val phase: Phase,
    val interrupted: Boolean = false,
    val totalSegs: Int = 0,
    val recordedMs: Long = 0,
    val endedAt: Long = 0,
    val endReason: String = "",
    val assembled: Boolean = false,
    val fullItemId: String = "",
    val fullHandedOff: Boolean = false,
    val fullError: String = "",
    val appTooOld: Boolean = false,
    val dismissed: Boolean = false,
    // 缺字段时回落 firstSegSec=segSec / maxSegs=49。
    val firstSegSec: Int = segSec,
    val maxSegs: Int = LiveApi.DEFAULT_MAX_SEGS,
    val fullDecision: String = "",
    val uploadsStopped: String = "",
    val closedByWeb: Boolean = false,
    val depositedRel: String = ""
)
