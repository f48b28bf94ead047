/*
 * Tests the dialpad after sign-in in three ways. Dialling a typed number hands the call to
 * UmcaInCallActivity. A long press on a digit with nothing to type leaves the text and cursor
 * alone. A caller ID override reported by the grid's reach manager reaches DialpadViewModel.
 * Results are read from the started-activity queue, the field's text and the dialpad fragment's
 * view model.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galvevik.vera.grid.GridProvider
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.umca.fragments.UmcaDialpadFragment
import com.ixlalio.umc.umca.viewmodel.DialpadViewModel
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GridServer

@RunWith(RobolectricTestRunner::class)
class DialpadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theDialpadDialsTheTypedNumber() {
        compose.signIn()
        compose.onNodeWithText("Phone").performClick()
        assertTrue(compose.shows("Call"))
        listOf("2", "0", "2").forEach { compose.onNodeWithText(it).performClick() }
        // Each key click appends its digit, so the three clicks show as one number.
        assertTrue(compose.shows("202"))
        compose.onNodeWithText("Call").performClick()
        // The call itself is the in-call screen's
        assertTrue(AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity()?.component?.className == UmcaInCallActivity::class.java.name })
    }

    @Test
    fun aLongPressOnADigitKeepsTheCursorWhereItWas() {
        compose.signIn()
        compose.onNodeWithText("Phone").performClick()
        assertTrue(compose.shows("Call"))
        listOf("1", "2", "3").forEach { compose.onNodeWithText(it).performClick() }
        val field = compose.onNodeWithText("123")
        field.performClick()
        // TextRange(1) is a collapsed selection at offset 1, between "1" and "2".
        field.performTextInputSelection(TextRange(1)) // the cursor after the "1"
        compose.onNodeWithText("5").performTouchInput { longClick() } // a "5" has nothing to type on a long press
        compose.onNodeWithText("9").performClick()
        // Traced: "123" with the cursor at offset 1, the long-pressed "5" types nothing, and "9"
        // goes in at the cursor, giving "1923". A moved cursor would put the 9 elsewhere.
        assertTrue(compose.shows("1923"))
    }

    @Test
    fun theDialpadTakesTheCallerIdOverrideTheGridReports() {
        val activity = compose.signIn() as FragmentActivity
        compose.onNodeWithText("Phone").performClick()
        assertTrue(compose.shows("Call"))
        // The primary navigation fragment is the host whose single child must be the dialpad;
        // single() fails if there is any other.
        val dialpad = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single() as UmcaDialpadFragment
        // The override is set only after GridServer has received a phx_join on the REACH channel,
        // which shows the app's reach connection is up.
        assertTrue(AppHost.waitFor(30_000) { GridServer.received(GridServer.REACH, "phx_join").isNotEmpty() })
        GridProvider.INSTANCE.obtain(AppHost.app).reachManager.setCallerIdOverride(null, true) // hide the number
        // The view model is looked up in the dialpad fragment's own store, the one the dialpad
        // reads its caller ID from.
        assertTrue(AppHost.waitFor { ViewModelProvider(dialpad)[DialpadViewModel::class.java].selectedCallerID.value.callerIdSuppressedOverride })
    }
}
