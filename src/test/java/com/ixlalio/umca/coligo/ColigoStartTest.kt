/*
 * Follows the app from the splash. With no session the splash opens the login screen, and the
 * seeded user then reaches the main screen. Two tests give anna's stub user a mobile link of an
 * older installation. They also write an empty Hawk2.xml shared-preferences file, once after and
 * once before the login screen opens. Each waits for the link to be removed after sign-in.
 */
package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umca.host.AppHost
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GridServer

class ColigoStartTest : ColigoTest() {
    @Test
    fun splashWithoutSessionShowsLoginWhereASeededUserSignsInToTheMainScreen() {
        assertTrue(startSplash() is ColigoLoginActivity)
        assertTrue(signIn() is ColigoMainActivity)
    }
}

class ColigoOldInstallationTest : ColigoTest() {
    @Test
    fun anOldInstallationsMobileLinkIsUnlinkedAtSignIn() {
        val anna = GridServer.state.user("anna")!!
        // The link carries the user's own mobile number and a channel name, and it is keyed by a
        // device label.
        anna.msubLinks["Old phone"] = mapOf("name" to anna.mobile, "strategy" to "voip-first", "umc_channel" to "umc-old")
        startSplash() // the login screen clears the old storage it finds when it opens; this one is found at sign-in
        // Written after startSplash, so the check that the login screen makes when it opens has
        // already passed.
        File(AppHost.app.applicationInfo.dataDir, "shared_prefs/Hawk2.xml").apply { parentFile!!.mkdirs() }.writeText("<map />")
        signIn()
        assertTrue(AppHost.waitFor { anna.msubLinks.isEmpty() })
    }
}

class ColigoOldStorageAtStartTest : ColigoTest() {
    @Test
    fun anOldInstallationFoundWhenTheLoginScreenOpensIsStillUnlinkedAtSignIn() {
        val anna = GridServer.state.user("anna")!!
        anna.msubLinks["Old phone"] = mapOf("name" to anna.mobile, "strategy" to "voip-first", "umc_channel" to "umc-old")
        File(AppHost.app.applicationInfo.dataDir, "shared_prefs/Hawk2.xml").apply { parentFile!!.mkdirs() }.writeText("<map />")
        startSplash() // the login screen finds the old storage, clears it and tells of the move
        assertTrue(AppHost.waitFor { shown("new storage location") })
        // The dialog is dismissed before signIn fills the form.
        compose.onNode(hasText("OK")).performClick()
        signIn()
        assertTrue(AppHost.waitFor { anna.msubLinks.isEmpty() })
    }
}
