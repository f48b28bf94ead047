package com.ixlalio.umca.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlalio.umca.App
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/**
 * The host's part under Robolectric: starts activities the way Android resolves and starts them, runs the main
 * looper while the app works on its own threads, and takes screenshots. The stand-in servers are started here.
 */
object AppHost {
    val app: App get() = ApplicationProvider.getApplicationContext()

    fun startStubs() = StubServers.start()

    fun stopStubs() = StubServers.stop()

    /** Resolves [intent] to one of the app's activities and starts it (created, started, resumed, visible). */
    fun start(intent: Intent): Activity {
        val info = app.packageManager.resolveActivity(intent, 0) ?: error("no activity for $intent")
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.activityInfo.name) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The launcher's intent: MAIN / LAUNCHER for this package. */
    fun launch(): Activity =
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Starts the activity the app asked for last, as the system would; null when it asked for none. */
    fun followStartedActivity(): Activity? {
        idle()
        val next = shadowOf(app).nextStartedActivity ?: return null
        return start(next)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds or [timeoutMs] passes; returns whether it held. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        idle()
        return condition()
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
