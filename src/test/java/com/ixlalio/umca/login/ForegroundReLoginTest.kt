package com.ixlalio.umca.login

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class ForegroundReLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appSignsInAgainWhenItReturnsToTheForeground() {
        UcServer.reset()
        compose.signIn()
        val signIns = UcServer.logins.count { it.username == "anna" && it.ok }
        // The user leaves the app (Home): its activities stop (the host leaves finished ones running) and the
        // process goes to the background.
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        InstrumentationRegistry.getInstrumentation().run {
            monitor.getActivitiesInStage(Stage.RESUMED).forEach { callActivityOnPause(it) }
            monitor.getActivitiesInStage(Stage.PAUSED).forEach { callActivityOnStop(it) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // ... and comes back through the launcher.
        AppHost.launch()
        assertTrue(AppHost.waitFor { UcServer.logins.count { it.username == "anna" && it.ok } > signIns })
    }
}
