package com.lanbevan.app.live

/** 会议阶段。 */
enum class Phase { LIVE, ENDING, ENDED }
