/*
 * Runs the car app's session under Robolectric with the car testing library. CarHost.startCar
 * marks the network as connected, stores the login data and the signed-in flag, and lets a
 * subclass add setup through beforeSignIn. It then builds SwyxCarAppService, opens its session and
 * resumes the car context, and waits until the service's own sign-in yields an access token. The
 * helpers turn the top screen's template into rows and titles, press tabs, rows and actions
 * through their delegates, and poll while the main looper runs. Most of the waiting is for screens
 * that fill in their lists later.
 */
package com.ixlalio.umca.auto

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.galvevik.vera.R
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.android_auto.AutoConnectingScreen
import com.ixlalio.umc.android_auto.UmcaAutoMainScreen
import com.ixlalio.umc.android_auto.swyx.SwyxAutoContactDetailsScreen
import com.ixlalio.umc.android_auto.swyx.SwyxAutoContactSearchScreen
import com.ixlalio.umc.android_auto.swyx.SwyxAutoMainScreen
import com.ixlalio.umc.android_auto.swyx.SwyxAutoRecentsSearchScreen
import com.ixlalio.umc.android_auto.swyx.SwyxAutoVoicemailPlayerScreen
import com.ixlalio.umc.android_auto.swyx.SwyxCarAppService
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umca.App
import com.ixlalio.umca.host.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The car host's part (app-testing): it binds SwyxCarAppService while the phone app is in the background, anna having
 * signed in on the phone before; the service signs her in again, and the session's screens run against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CarHost {
    lateinit var car: TestCarContext
    /**
     * A getter, so it always looks up the screen manager of the current car context rather than
     * one kept from an earlier test.
     */
    val screens get() = car.getCarService(TestScreenManager::class.java)
    /**
     * Sent along with tab and click events; the callback's methods have defaults, so an empty
     * object is enough.
     */
    private val done = object : OnDoneCallback {}

    /**
     * Hook for subclasses. It runs after the login data is stored but before the service is built,
     * so the service's sign-in sees whatever the hook sets.
     */
    open fun beforeSignIn() {}

    @Before
    fun startCar() {
        AppHost.startStubs() // kept up for the class: the app's sign-in from the test before may still be on its way
        // Reports the active network as validated Wi-Fi with internet, so code that checks
        // connectivity before signing in goes ahead.
        val cm = AppHost.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The stored login data and the signed-in flag together let the car service sign in by
        // itself, without the phone's UI.
        ServerLoginDataProvider.setSwyxLoginData(ServerLoginData("localhost:9100", "", "anna", "anna-pass"), AppHost.app)
        PreferencesManagerImpl(AppHost.app).isSignedIn = true
        // Held on the class, so it is reset here to make every test start on the favourites tab
        // whatever an earlier test picked.
        SwyxAutoMainScreen.lastSelectedTab = UmcaAutoMainScreen.TAB_FAVORITES
        beforeSignIn()
        val intent = Intent("androidx.car.app.CarAppService").setPackage(AppHost.app.packageName)
        // Checks that the manifest declares the service for the car app action, as a host would
        // find it, before the test builds it directly.
        assertTrue(SwyxCarAppService::class.java.name in AppHost.app.packageManager.queryIntentServices(intent, 0).map { it.serviceInfo.name })
        car = TestCarContext.createCarContext(AppHost.app)
        // Builds the service by hand; the session moved to CREATED creates its first screen.
        val service = Robolectric.buildService(SwyxCarAppService::class.java, intent).create().get()
        SessionController(service.onCreateSession(), car, intent).moveToState(Lifecycle.State.CREATED)
        // The host moves the car context's lifecycle; its screen manager starts and resumes the top screen.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        // The token appears only once the service's own sign-in has finished, and the
        // server-backed lists depend on it.
        assertTrue(waitFor { SessionManager(AppHost.app).getAccessToken() != null })
    }

    /**
     * A tab template recurses into the current tab's content, a list takes its single list or else
     * every section in order, and a search takes its item list. Any other template, such as a
     * pane, gives no rows. Each item is cast to Row, so a list holding another item type throws.
     */
    fun rows(t: Template): List<Row> = when (t) {
        is TabTemplate -> rows(t.tabContents.template)
        is ListTemplate -> (t.singleList?.items ?: t.sectionedLists.flatMap { it.itemList.items }).map { it as Row }
        is SearchTemplate -> t.itemList?.items.orEmpty().map { it as Row }
        else -> emptyList()
    }

    /**
     * The template is built afresh on each call, so repeated calls see newly loaded data.
     */
    fun titles(s: Screen = screens.top) = rows(s.onGetTemplate()).map { it.title.toString() }

    /** Lets the car's clock run (the screens refresh every 10 s) until [condition] holds. */
    fun waitFor(condition: () -> Boolean) =
        AppHost.waitFor(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); condition() }

    /**
     * Compares the whole list in order, so an extra row, a missing row or another sort keeps the
     * condition false.
     */
    fun showsRows(vararg names: String) = waitFor { titles() == names.toList() }

    /**
     * The cast throws unless the top screen is the tab screen, so this only works while the main
     * screen is on top.
     */
    fun selectTab(id: String) = (screens.top.onGetTemplate() as TabTemplate).tabCallbackDelegate.sendTabSelected(id, done)

    /**
     * The delegate must not be null. Idling afterwards lets a screen pushed by the click reach the
     * top before the next step.
     */
    fun click(d: OnClickDelegate?) = d!!.sendClick(done).also { AppHost.idle() }

    fun clickRow(title: String) {
        // Fails with the current titles as its message if the row never appears. The click then
        // takes the first row with exactly that title.
        assertTrue(titles().toString(), waitFor { title in titles() })
        click(rows(screens.top.onGetTemplate()).first { it.title.toString() == title }.onClickDelegate)
    }

    /** Opens the contact's details from the contacts tab and taps the call button beside [number]. */
    fun callFromDetails(name: String, number: String) {
        selectTab(UmcaAutoMainScreen.TAB_CONTACTS)
        clickRow(name)
        val details = screens.top as SwyxAutoContactDetailsScreen
        // Picks the row whose texts include the number and presses its first action, the call
        // button.
        click(rows(details.onGetTemplate()).first { row -> row.texts.any { it.toString() == number } }.actions[0].onClickDelegate)
    }
}

class SwyxCarTest : CarHost() {
    @Test
    fun sessionShowsTheMainTabsWithTheFavourites() {
        // The session's first screen, resumed by the lifecycle change in startCar.
        val main = screens.top as SwyxAutoMainScreen
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        assertEquals(listOf("Favourites", "Contacts", "Recents", "Voicemails"),
            (main.onGetTemplate() as TabTemplate).tabs.map { it.title.toString() })
        // The favourites tab, which startCar selected.
        assertTrue(titles().toString(), showsRows("Ben Carter", "Clara Diaz", "Dr. Weber"))
    }

    @Test
    fun contactsListThePeopleAndSearchNarrowsThem() {
        selectTab(UmcaAutoMainScreen.TAB_CONTACTS)
        assertTrue(titles().toString(), showsRows("Anna Berg", "Ben Carter", "Clara Diaz", "David Evans"))
        // The contacts list's first action opens the search screen.
        click(((screens.top.onGetTemplate() as TabTemplate).tabContents.template as ListTemplate).actions[0].onClickDelegate)
        val search = screens.top as SwyxAutoContactSearchScreen
        waitFor { !(search.onGetTemplate() as SearchTemplate).isShowKeyboardByDefault } // loaded
        (search.onGetTemplate() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("cla", object : OnDoneCallback {})
        assertTrue(titles().toString(), showsRows("Clara Diaz"))
    }

    @Test
    fun theFavouritesFilterNarrowsTheContacts() {
        selectTab(UmcaAutoMainScreen.TAB_CONTACTS)
        assertTrue(titles().toString(), showsRows("Anna Berg", "Ben Carter", "Clara Diaz", "David Evans"))
        // The second action opens the filter screen, where the favourites row carries a toggle.
        click(((screens.top.onGetTemplate() as TabTemplate).tabContents.template as ListTemplate).actions[1].onClickDelegate)
        rows(screens.top.onGetTemplate()).first { it.title.toString() == "Favourites" }.toggle!!
            .onCheckedChangeDelegate.sendCheckedChange(true, object : OnDoneCallback {})
        screens.pop() // the host's back
        // Back on the contacts tab, the list shows only the favourites.
        assertTrue(titles().toString(), showsRows("Ben Carter", "Clara Diaz"))
    }

    @Test
    fun recentsListTheJournalAndAVoicemailPlays() {
        selectTab(UmcaAutoMainScreen.TAB_RECENTS)
        // containsAll, because the journal may hold more entries or list them in another order.
        assertTrue(titles().toString(), waitFor { titles().containsAll(listOf("Ben Carter", "Clara Diaz", "David Evans")) })
        selectTab(UmcaAutoMainScreen.TAB_VOICEMAILS)
        clickRow("David Evans")
        val player = screens.top as SwyxAutoVoicemailPlayerScreen
        // Once playback runs, the pane's first action reads pause.
        assertTrue(waitFor { (player.onGetTemplate() as? PaneTemplate)?.pane?.actions?.firstOrNull()?.title.toString() == AppHost.app.getString(R.string.pause) })
    }

    @Test
    fun withoutCallIntegrationACallShowsAToastAndPlacesNoCall() {
        // This class does not enable telecom integration, so the call is refused with a toast.
        callFromDetails("Ben Carter", "202")
        assertEquals(listOf(AppHost.app.getString(R.string.android_auto_telecom_required)),
            car.getCarService(TestAppManager::class.java).toastsShown.map { it.toString() })
        assertEquals(null, PhoneControls.getInstance().activeLocalCall)
    }
}

/** Its own class (its own process): the player's media session outlives a test, and a second one could not start. */
class SwyxCarRecentsSearchTest : CarHost() {
    @Test
    fun aVoicemailFoundInTheRecentsSearchOpensItsPlayer() {
        selectTab(UmcaAutoMainScreen.TAB_RECENTS)
        assertTrue(titles().toString(), waitFor { "David Evans" in titles() })
        // The recents list's first action opens its search.
        click(((screens.top.onGetTemplate() as TabTemplate).tabContents.template as ListTemplate).actions[0].onClickDelegate)
        val search = screens.top as SwyxAutoRecentsSearchScreen
        (search.onGetTemplate() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("David", object : OnDoneCallback {})
        val voicemail = AppHost.app.getString(R.string.voicemail)
        // A local function, so each check reads the search results as they stand at that moment.
        fun voicemailRow() = rows(search.onGetTemplate()).firstOrNull { row -> row.texts.any { voicemail in it.toString() } }
        assertTrue(titles(search).toString(), waitFor { voicemailRow() != null })
        click(voicemailRow()!!.onClickDelegate)
        assertTrue(screens.top.toString(), screens.top is SwyxAutoVoicemailPlayerScreen)
    }
}

/** Its own class (its own process): the car's event flow outlives a test, with the sessions of the tests before. */
class SwyxCarConnectingTest : CarHost() {
    @Test
    fun signingInAgainShowsTheConnectingScreen() {
        // The car's event flow holds one undelivered event: the re-login's Connecting would be dropped while the
        // service's own sign-in's Connected waits there, so the car session has that one first.
        assertTrue(waitFor { ShadowLog.getLogsForTag("UmcaCarSession").any { it.msg == "Received ${AutoMessageEvent.Connected}" } })
        // Forces a new login through the app's lifecycle observer, which is expected to push the
        // connecting screen.
        App.AppLifecycleObserver.login(forceLogin = true)
        // screensPushed records every pushed screen, so this holds even if the connecting screen
        // was popped again.
        assertTrue(waitFor { screens.screensPushed.any { it is AutoConnectingScreen } })
    }
}

/** Its own class (its own process): the call it places stays up, and a car service skips its sign-in during a call. */
class SwyxCarCallTest : CarHost() {
    /**
     * Runs before the service is built, so the sign-in and the call path see telecom enabled and
     * the phone-state and microphone permissions granted.
     */
    override fun beforeSignIn() {
        TelecomUtil.setTelecomEnabledByUser(true)
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun contactDetailsCallTheContactThroughTheAppsCallPath() {
        callFromDetails("Ben Carter", "+49170000202") // his mobile
        // The placed call carries the number that was picked in the details.
        assertTrue(waitFor { PhoneControls.getInstance().activeLocalCall?.dialedNumber == "+49170000202" })
    }
}
