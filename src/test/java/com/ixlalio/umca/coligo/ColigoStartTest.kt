package com.ixlalio.umca.coligo

import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class ColigoStartTest : ColigoTest() {
    @Test
    fun splashWithoutSessionShowsLoginWhereASeededUserSignsInToTheMainScreen() {
        assertTrue(startSplash() is ColigoLoginActivity)
        assertTrue(signIn() is ColigoMainActivity)
    }
}
