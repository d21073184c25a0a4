package com.lanbevan.app.core

/** 编码管线 → 落盘的输出端。open/write/close。 */
interface FrameSink {
    /** 打开输出（创建文件/目录等）。 */
    fun open()

    /** 写入一帧数据。off/len 指定子切片。 */
    fun write(frame: ByteArray, off: Int, len: Int)

    /** 关闭并落盘。 */
    fun close()
}
