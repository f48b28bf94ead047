package com.ixlalio.umca.coligo

import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test

class ColigoLoginErrorTest : ColigoTest() {
    @Test
    fun aWrongPasswordOnTheGridIsToldOnTheLoginScreen() {
        startSplash()
        submitLogin("anna@example.test", "wrong-pass")
        assertTrue(AppHost.waitFor { shown("Wrong username or password.") })
    }
}
