package com.ixlalio.umca

import com.ixlalio.umca.host.AppHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`./build.sh start`): the stand-in servers, then the app as Android starts it — its Application, then
 * the launcher activity from a MAIN/LAUNCHER intent, following the activities it starts — and a screenshot of the
 * screen it shows, saved where -Dstart.screenshot says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppHost.startStubs()
        try {
            var activity = AppHost.launch()
            while (true) activity = AppHost.followStartedActivity() ?: break
            AppHost.waitFor(3_000) { false }
            val file = File(System.getProperty("start.screenshot", "target/start.png"))
            AppHost.screenshot(activity, file)
            println("The app shows ${activity.javaClass.simpleName}; screenshot: ${file.absolutePath}")
        } finally {
            AppHost.stopStubs()
        }
    }
}
