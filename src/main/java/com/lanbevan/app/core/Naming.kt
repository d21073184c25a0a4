/*
 * Builds file names for recordings, meetings and imports, and formats durations and sizes for
 * display. Recording names are timestamped and carry an optional bracketed four-digit project
 * prefix, which withProject sets and projectOf reads. Meeting names are a cleaned title plus a
 * minute stamp, trimmed to a UTF-8 byte budget. safeName is the general cleaner: it strips path
 * parts and forbidden characters, then trims the stem by code point until stem plus extension
 * fits.
 */
package com.lanbevan.app.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 录音、会议、导入文件的命名，以及时长/大小的展示格式。 */
object Naming {
    /**
     * UTF-8 byte cap for one file-name segment including its extension, used by safeName and
     * meetingBase.
     */
    const val MAX_SEG_BYTES = 120
    /**
     * Matched only at the end of the name and ignoring case, so "a.MP3" counts but "a.mp3.txt"
     * does not.
     */
    private val AUDIO_RE = Regex("\\.(m4a|mp4|aac|mp3|amr|awb|flac|wav|opus|ogg|3gp)$", RegexOption.IGNORE_CASE)
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT)
    private val PROJECT_RE = Regex("[0-9]{4}")
    /**
     * Only a bracketed group at the very start counts, and the spaces after it are swallowed so
     * re-prefixing doesn't stack them.
     */
    private val PROJECT_PREFIX = Regex("^\\[([0-9]{4})\\] *")

    fun isSupported(name: String): Boolean = AUDIO_RE.containsMatchIn(name)

    /** 录音默认文件基名（不含扩展名），带上项目号前缀。 */
    fun recordingBase(startMs: Long, zone: ZoneId = ZoneId.systemDefault(), project: String = ""): String =
        withProject("录音_" + STAMP.withZone(zone).format(Instant.ofEpochMilli(startMs)), project)

    fun isProjectNo(s: String): Boolean = PROJECT_RE.matches(s)

    /** 取出行首前缀里的项目号；没有前缀 → null。 */
    fun projectOf(name: String): String? = PROJECT_PREFIX.find(name)?.groupValues?.get(1)

    /** 给基名加上（换掉）行首的 [项目号] 前缀；project 不是项目号 → 去掉前缀。 */
    fun withProject(name: String, project: String): String {
        val bare = name.replace(PROJECT_PREFIX, "")
        // Example: ("[1234] 录音_x", "5678") gives "[5678]录音_x", and project "" gives "录音_x"; no
        // space is put after the bracket.
        return if (isProjectNo(project)) "[$project]$bare" else bare
    }

    /** 用新名替换旧文件名的主体，保留原扩展名，再安全化。 */
    fun renamed(oldName: String, newStem: String): String {
        // A dot at index 0, as in ".m4a", is not taken as an extension.
        val ext = oldName.lastIndexOf('.').let { if (it > 0) oldName.substring(it) else "" }
        var stem = newStem.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-").trim()
        // Drops an extension the user retyped: renaming "a.m4a" to "b.M4A" gives "b.m4a".
        if (ext.isNotEmpty() && stem.endsWith(ext, ignoreCase = true)) {
            stem = stem.dropLast(ext.length).trimEnd()
        }
        return safeName((stem.ifEmpty { "录音" }) + ext)
    }

    fun relForRecording(fileName: String): String = "录音/" + fileName

    /** 会议录音默认标题（用户没填时）。 */
    fun defaultMeetingTitle(startMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "会议 " + MEET_TITLE.withZone(zone).format(Instant.ofEpochMilli(startMs))

    /** 会议录音文件基名（不含扩展名）：标题 + "_" + 时间戳。
     *  标题按 UTF-8 字节裁到 MAX_SEG_BYTES 减去时间戳与扩展名所占的预算，在码点边界截断。 */
    fun meetingBase(title: String, startMs: Long, zone: ZoneId = ZoneId.systemDefault(),
                    extPlaceholder: String = ""): String {
        val stamp = "_" + MEET_STAMP.withZone(zone).format(Instant.ofEpochMilli(startMs))
        var t = title.replace(Regex("[\\\\/:*?\"<>|]"), "-").replace(Regex("\\p{Cntrl}"), "")
            .trim().trimStart('.', ' ').trim()
        if (t.isEmpty()) t = "会议"
        // The stamp is 14 ASCII bytes, so with ".m4a" the budget is 120 - 18 = 102 bytes, about 34
        // three-byte CJK characters.
        val budget = MAX_SEG_BYTES - (stamp + extPlaceholder).toByteArray().size
        while (t.isNotEmpty() && t.toByteArray().size > budget) {
            // A trailing surrogate pair is removed whole so no lone high surrogate is left.
            t = if (t.length >= 2 && Character.isLowSurrogate(t.last())) t.dropLast(2) else t.dropLast(1)
        }
        return (t.ifEmpty { "会议" }) + stamp
    }
    // 标题最多保留的码点数
    const val MAX_TITLE_CHARS = 60
    // 会议标题：清理后按码点裁到 MAX_TITLE_CHARS，空了就用默认标题。
    fun meetingTitle(raw: String?, startMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // Runs of whitespace and control characters become one space, so a multi-line title ends
        // up on one line.
        var t = raw.orEmpty().replace(Regex("[\\s\\p{Cntrl}]+"), " ").trim()
        // Counts code points, so an emoji counts as one toward MAX_TITLE_CHARS.
        while (t.codePointCount(0, t.length) > MAX_TITLE_CHARS) {
            t = if (t.length >= 2 && Character.isLowSurrogate(t.last())) t.dropLast(2) else t.dropLast(1)
        }
        // The final trim removes a space left at the cut; null or blank input gives the
        // timestamped default title.
        return t.trim().ifEmpty { defaultMeetingTitle(startMs, zone) }
    }

    private val MEET_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.ROOT)
    private val MEET_TITLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    fun relForMeeting(fileName: String): String = "开会/" + fileName

    /**
     * Only the first 8 characters of batchId name the folder, so batches sharing that prefix share
     * a folder.
     */
    fun relForImport(batchId: String, fileName: String): String = "导入/" + batchId.take(8) + "/" + fileName

    /** MIME → 音视频扩展名；不认识 → null。 */
    fun extForMime(mime: String?): String? = when (mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)) {
        "audio/x-m4a", "audio/m4a", "audio/mp4", "video/mp4" -> "m4a"
        "audio/aac", "audio/aac-adts", "audio/mp4a-latm", "audio/x-aac" -> "aac"
        "audio/flac", "audio/x-flac" -> "flac"
        "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
        "audio/opus" -> "opus"
        "audio/ogg" -> "ogg"
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/amr" -> "amr"
        "audio/amr-wb" -> "awb"
        else -> null
    }

    /** 去掉路径部分、清理文件名，并按 UTF-8 字节上限在码点边界截断主体（扩展名保留）。
     *  maxBytes 缺省为 MAX_SEG_BYTES。 */
    fun safeName(raw: String, fallbackExt: String? = null, maxBytes: Int = MAX_SEG_BYTES): String {
        // Keeps only the part after the last / or \, so "a/b\c.mp3" becomes "c.mp3".
        var name = raw.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "")
            .trim().trimStart('.', ' ').trim().ifEmpty { "音频" }
        // The fallback is added only when no known audio extension is present: "voice" with "m4a"
        // gives "voice.m4a".
        if (!isSupported(name) && fallbackExt != null) name = "$name.$fallbackExt"
        val dot = name.lastIndexOf('.')
        val ext = if (dot > 0) name.substring(dot) else ""
        var stem = if (dot > 0) name.substring(0, dot) else name
        // 逐码点截：不能在 surrogate 中间切
        while (stem.isNotEmpty() && (stem + ext).toByteArray(Charsets.UTF_8).size > maxBytes) {
            stem = if (stem.length >= 2 && Character.isLowSurrogate(stem.last())) stem.dropLast(2) else stem.dropLast(1)
        }
        // A stem trimmed to nothing becomes "音频", with the extension kept.
        return stem.ifEmpty { "音频" } + ext
    }

    fun duration(ms: Long): String {
        // Negative input counts as zero, and time is truncated to whole seconds, so 59999 ms shows
        // 00:59.
        val s = (ms.coerceAtLeast(0) / 1000)
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        // Hours show only from one hour up: 3723000 ms gives 1:02:03, while 125000 ms gives 02:05.
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, ss)
        else String.format(Locale.ROOT, "%02d:%02d", m, ss)
    }

    /**
     * KB is integer-divided, so 1536 bytes gives 1 KB, while MB keeps one decimal; below 1024 the
     * bare number comes back with no unit.
     */
    fun size(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0)
        bytes >= 1024 -> String.format(Locale.ROOT, "%d KB", bytes / 1024)
        else -> "$bytes"
    }
}
