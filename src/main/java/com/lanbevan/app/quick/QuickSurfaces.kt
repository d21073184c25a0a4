package com.lanbevan.app.quick

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.lanbevan.app.R
import com.lanbevan.app.ui.MainActivity

/** 长按桌面图标出来的快捷方式：录音（直接开录）、导入（打开文件选择）。 */
object QuickSurfaces {

    fun install(ctx: Context) {
        // 有的桌面不支持或限流：装不上就算了，不影响启动。
        runCatching {
            ctx.getSystemService(ShortcutManager::class.java)?.dynamicShortcuts = listOf(
                shortcut(ctx, "record", R.string.shortcut_record_short, R.string.shortcut_record_long,
                    R.drawable.ic_shortcut_record, MainActivity.EXTRA_AUTOSTART),
                shortcut(ctx, "import", R.string.shortcut_import_short, R.string.shortcut_import_long,
                    R.drawable.ic_shortcut_import, MainActivity.EXTRA_OPEN_IMPORT),
            )
        }
    }

    private fun shortcut(ctx: Context, id: String, short: Int, long: Int, icon: Int, extra: String): ShortcutInfo =
        ShortcutInfo.Builder(ctx, id)
            .setShortLabel(ctx.getString(short))
            .setLongLabel(ctx.getString(long))
            .setIcon(Icon.createWithResource(ctx, icon))
            .setIntent(Intent(Intent.ACTION_VIEW, null, ctx, MainActivity::class.java).putExtra(extra, true))
            .build()
}
