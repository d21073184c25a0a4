package com.lanbevan.app.net

import java.io.IOException

/** 服务器回了非 2xx：[code] = HTTP 状态码，message = 服务器给的错误文字（可能为空）。 */
open class ApiException(val code: Int, message: String) : IOException(message)
