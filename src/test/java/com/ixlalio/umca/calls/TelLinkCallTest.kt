/*
 * Checks that opening a browsable tel: link brings up the main activity's dial pad with the number
 * filled in, spaces and dashes removed. Call there must then start exactly one call.
 */
package com.ixlalio.umca.calls

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelLinkCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun telLinkOpensTheDialpadWithTheNumberAndCallsIt() {
        compose.signInForCalls()
        // The link is started as an ACTION_VIEW intent in the browsable category.
        AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+49 30 555-0202")).addCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(AppHost.followStartedActivity() is SwyxMainActivity)
        // Worked example: "+49 30 555-0202" drops its two spaces and its dash and shows as
        // "+49305550202".
        compose.onNodeWithText("+49305550202").assertIsDisplayed()
        compose.onNodeWithText("Call").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
    }
}
