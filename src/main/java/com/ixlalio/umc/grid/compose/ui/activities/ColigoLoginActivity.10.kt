package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.helper.HawkDetectionHelper
import com.galvevik.vera.grid.mapper.UmcInstallationMapper
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage1
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage2
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umc.utils.LinkingUtils
import com.ixlalio.umca.App
import org.greenrobot.eventbus.EventBus

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    companion object

    object ROUTES {
        const val LOGIN_ROUTE = "login"
        const val DEV_MENU_ROUTE = "dev_menu"
        const val SERVER_SETTINGS_ROUTE = "server_settings"
    }

    private lateinit var prefs: SharedPreferences

    private enum class LoginDialog {
        BOOT_PERMISSIONS, PERMISSION_DENIED, MISSING_MOBILE_SUBSCRIPTION,
        STORAGE_CHANGE_INFO
    }

    private fun showMissingMobileSubscriptionDialog() {
        runOnUiThread {
            setActiveDialog(LoginDialog.MISSING_MOBILE_SUBSCRIPTION)
        }
    }

    private fun showLocalStorageChangeInfo() {
        runOnUiThread { setActiveDialog(LoginDialog.STORAGE_CHANGE_INFO) }
    }

    /**
     * The install callback runs later on the UI thread; the routing below does not wait for it to
     * finish.
     */
    override fun onUmcInstallationJoin() {
        runOnUiThread {
            grid.installationManager.install {
                startPhoneControl()
            }
        }

        // When settings is null, no screen or dialog is shown.
        SettingsStateProvider.settings
            ?.let { settings ->
                if (settings.hasAccountWithSoftPhone()) {
                    // Deprecated prefs mean an existing installation: an existing link is unlinked
                    // and the wizard shown. The prefs are then removed, so this branch runs only
                    // once.
                    if (HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
                        if (unlinkDeviceIfConnected()) {
                            showLinkingSimWizardScreens()
                        } else {
                            startMainActivity()
                        }
                        HawkDetectionHelper.removeDeprecatedPrefs(App.appContext)
                    } else if (shouldShowLinkingDialog()) {
                        // A missing key counts as a first run, so the wizard is shown.
                        if (prefs.getBoolean("first_run_key", true)) {
                            showLinkingSimWizardScreens()
                        } else {
                            startMainActivity()
                        }
                    } else {
                        startMainActivity()
                    }
                } else {
                    // Deprecated prefs are removed here too, even though the user cannot continue.
                    if (HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
                        HawkDetectionHelper.removeDeprecatedPrefs(App.appContext)
                    }
                    showMissingMobileSubscriptionDialog()
                }
            }
    }

    /**
     * True only when the stored data maps, lists at least one msub, and the first link is absent
     * or belongs to another device. Null mapping yields false.
     */
    private fun shouldShowLinkingDialog(): Boolean {
        val rawData = DataStoreManager.getEncryptedStringSync(
            "pref_sub_link",
            ""
        )

        return UmcInstallationMapper.mapMSubLink(rawData)?.run {
            !response.msubs.isNullOrEmpty() &&
                    (response.links.entries.firstOrNull()?.let { !LinkingUtils.isThisDeviceLinked(it) } ?: true)
        } ?: false
    }

    private fun unlinkDeviceIfConnected(): Boolean {
        val rawData = DataStoreManager.getEncryptedStringSync(
            "pref_sub_link",
            ""
        )

        return UmcInstallationMapper.mapMSubLink(rawData)?.run {
            // Only the first link entry is checked. The raw string, not the mapped object, is
            // passed to unlink.
            if (!response.msubs.isNullOrEmpty() && response.links.entries.firstOrNull() != null) {
                grid.installationManager.unlink(rawData)
                true
            } else {
                false
            }
        } ?: false
    }

    private fun stopPhoneControl() {
        EventBus.getDefault()
            .post(
                PhoneControls.EventControl(
                    "PCSLogOff", null
                )
            )
        EventBus.getDefault().post(
            CallControlUIHelper.EventCallControlUI(
                "cclogoff", true
            )
        )
    }

    /**
     * CLEAR_TASK with NEW_TASK starts the login screen in a fresh task with no back stack. Phone
     * control is stopped and the service terminated before the new instance starts.
     */
    fun resetActivity() {
        val intent =
            Intent(this, ColigoLoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        stopPhoneControl()
        InitializationService.terminate(App.appContext)
        startActivity(intent)
    }

    override fun onNetworkDisconnected() {
    }

    override fun onGetUsername(username: String?) {}

    private fun setVisibility(visible: Boolean): Float {
        return if (visible) 1f else 0f
    }

    // Content of the SIM linking wizard pages
    @Composable
    private fun wizardPage(
        state: PagerState,
        activity: ColigoLoginActivity,
        context: Context,
        pagerScope: PagerScope,
        page: Int,
    ) {
        when (page) {
            // remember(activity) keeps one callback instance across recompositions. Pages other
            // than 0 and 1 render nothing.
            0 -> SimWizardPage1(state, remember(activity) { { activity.startMainActivity() } })
            1 -> SimWizardPage2(activity.grid, state, context, remember(activity) { { activity.startMainActivity() } })
        }
    }

    private fun setNavigationState(navigation: MutableState<String>, target: String) {
        navigation.value = target
    }

    /**
     * Must match the pages handled in wizardPage.
     */
    private fun wizardPageCount() = 2

    private fun finishWizard(activity: ColigoLoginActivity) {
        activity.startMainActivity()
    }
}
