package com.lanbevan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanbevan.app.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn -q test -Dtest=StartApp`): boots the app under Robolectric the way Android
 * does — App.onCreate, then the launcher Intent's MainActivity — against the stubs/ minutes server on
 * a free loopback port, prints the texts on the screen it lands on and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val server = Host.server()
        println("minutes server (stand-in): ${server.baseUrl()}")
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        var shown: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // MainActivity hands over to the first-run screen it started (consent, then login gate).
        while (shown.isFinishing) {
            val next: Intent = shadowOf(shown).nextStartedActivity ?: break
            shown = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
        }
        Host.until { true }
        val root = shown.window.decorView
        println("screen: ${shown.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val png = File("target/start.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("screenshot: ${png.absolutePath}")
        server.stop()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
