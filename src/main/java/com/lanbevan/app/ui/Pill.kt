package com.lanbevan.app.ui

/** 状态小标的配色：灰（闲）、蓝（进行中）、绿（好了）、红（出错）。 */
enum class Pill { IDLE, BUSY, OK, BAD }
