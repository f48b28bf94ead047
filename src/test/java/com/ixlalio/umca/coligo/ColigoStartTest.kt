package com.ixlalio.umca.coligo

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColigoStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() { org.robolectric.shadows.ShadowLog.stream = System.out; AppHost.startStubs(); ColigoSession.prepareDevice() }

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun splashWithoutSessionShowsLoginWhereASeededUserSignsInToTheMainScreen() {
        assertTrue(AppHost.start(Intent(AppHost.app, ColigoSplashActivity::class.java)) is ColigoSplashActivity)
        val login = AppHost.followStartedActivity()
        assertTrue(login is ColigoLoginActivity)
        assertTrue(ColigoSession.signIn(compose, "anna@example.test", "anna-pass") is ColigoMainActivity)
    }
}
