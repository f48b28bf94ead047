package com.ixlalio.umca.main

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class RecentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun recentsListTheJournalAndASwipeDeletesAnEntryOnTheServer() {
        UcServer.reset()
        compose.signIn()
        compose.onNodeWithText("Recents").performClick()
        assertTrue(compose.shows("Ben Carter") && compose.shows("Clara Diaz"))
        compose.onNode(hasText("Clara Diaz")).performTouchInput { swipeLeft(centerRight.x, centerLeft.x - 800f) }
        compose.waitForIdle()
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").calls.none { it["CallId"].asInt == 102 } })
        assertTrue(compose.gone("Clara Diaz"))
    }
}
