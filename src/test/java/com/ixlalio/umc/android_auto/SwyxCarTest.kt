package com.ixlalio.umc.android_auto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.model.TabTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.android_auto.swyx.SwyxAutoMainScreen
import com.ixlalio.umc.android_auto.swyx.SwyxCarAppService
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwyxCarTest {
    private lateinit var carContext: TestCarContext

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AppHost.startStubs()
        val cm = AppHost.app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        org.robolectric.Shadows.shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork, caps) }
    }

    @After
    fun tearDown() = AppHost.stopStubs()

    @Test
    fun carSessionStartsFromTheServiceAndShowsTheMainTabs() {
        ServerLoginDataProvider.setSwyxLoginData(ServerLoginData("127.0.0.1:9100", "", "anna", "anna-pass"), AppHost.app)
        PreferencesManagerImpl(AppHost.app).isSignedIn = true
        val intent = Intent("androidx.car.app.CarAppService").setPackage(AppHost.app.packageName)
        val info = AppHost.app.packageManager.queryIntentServices(intent, 0).map { it.serviceInfo.name }
        println("services: $info")
        val service = Robolectric.buildService(SwyxCarAppService::class.java, intent).create().get()
        carContext = TestCarContext.createCarContext(AppHost.app)
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = carContext.getCarService(TestScreenManager::class.java)
        val main = screens.top
        assertTrue(main is SwyxAutoMainScreen)
        val template = main.onGetTemplate() as TabTemplate
        println(template.tabs.map { it.title })
        println("state " + main.lifecycle.currentState)
        AppHost.waitFor(20_000) { false }
        println("rc " + com.galvevik.vera.swyx.login.SwyxLoginManager.restConnector + " tok " + com.galvevik.vera.swyx.repository.login.SessionManager(AppHost.app).getAccessToken())
        println("fav " + (main as SwyxAutoMainScreen).favoritesScreen)
        println((main.onGetTemplate() as TabTemplate).tabContents.template)
    }
}
