package com.ixlalio.umca.login

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class NetworkChangeReLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appSignsInAgainWhenTheDeviceSwitchesToAnotherNetwork() {
        UcServer.reset()
        compose.signIn()
        val signIns = UcServer.logins.count { it.username == "anna" && it.ok }
        // Android moves the default network to another validated one (e.g. from Wi-Fi to mobile data).
        val connectivity = AppHost.app.getSystemService(ConnectivityManager::class.java)
        val mobile = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setNetworkCapabilities(mobile, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(mobile) }
        assertTrue(AppHost.waitFor { UcServer.logins.count { it.username == "anna" && it.ok } > signIns })
    }
}
