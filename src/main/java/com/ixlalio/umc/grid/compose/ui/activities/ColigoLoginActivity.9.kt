package com.ixlalio.umc.grid.compose.ui.activities

import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.mapper.UmcInstallationMapper
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.screens.LinkSimCardWizardPage
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage1
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage2
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage3
import com.ixlalio.umc.grid.compose.ui.screens.showConflictScreen
import com.ixlalio.umc.grid.compose.ui.screens.startWizardFromBeginning
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.utils.LinkingUtils
import com.ixlalio.umca.compose.theme.VeraTheme
import kotlinx.coroutines.launch

/**
 * The SIM linking wizard flow is kept in the companion object and drives this activity's content
 * through setContent.
 */
class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    companion object {
        private val TAG: String = ColigoLoginActivity::class.simpleName.toString()

        /**
         * This is computed on each read from the app flavor, giving 3 pages for smart-mobile and 5
         * otherwise.
         */
        private val totalPages: Int
            get() =
                if (FlavorHelper.isSmartMobileApp()) 3 else 5

        // Picks the SIM linking wizard screen to show, or goes straight on to the main screen
        private fun linkingSimWizardCheck(activity: ColigoLoginActivity) {

            // The smart-mobile flavor never sees the SIM linking wizard.
            if (FlavorHelper.isSmartMobileApp()) {
                activity.startMainActivity()
                return
            }

            val deviceAltId = LinkingUtils.getLinkedDevice(activity)

            val cdsSubLink = DataStoreManager.getEncryptedStringSync(
                key = "pref_sub_link",
                defaultValue = ""
            )
            // A null mapping of the stored sub-link means there is nothing to link, so the main
            // screen opens directly.
            val mappedMSubLink = UmcInstallationMapper.mapMSubLink(cdsSubLink)
            if (mappedMSubLink == null) {
                activity.startMainActivity()
                return
            }

            //If there is a device that is linked BUT would is NOT THIS DEVICE
            //we need to inform the user about why he is not logged in properly
            showConflictScreen = LinkingUtils.isAnyDeviceLinked() && !LinkingUtils.isThisDeviceLinked()
            // The linking checks run again here just for the log, separately from the ones that
            // set showConflictScreen.
            Log.e(TAG, "isAnyDeviceLinked() ${LinkingUtils.isAnyDeviceLinked()} isThisDeviceLinked() ${LinkingUtils.isThisDeviceLinked()}" )

            // This replaces the activity's whole content with the wizard UI.
            activity.setContent {
                VeraTheme {
                    Scaffold{ paddingValues ->
                        var pageState by remember { mutableStateOf(0) }
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                //This one will only be used to change wizard pages
                                .fillMaxSize()
                                .pointerInput(Unit) {
                                    // dragAmount is the change since the previous drag event, not
                                    // the whole swipe. Each event that moves more than 50 px steps
                                    // one page, so one fast swipe can step several pages, clamped
                                    // to 0..totalPages-1 (0..4 when there are 5 pages).
                                    detectDragGestures { change, dragAmount ->

                                        if (showConflictScreen || startWizardFromBeginning) {
                                            //There is an unblocking way that does not use swipes to move the user
                                            //from this screen on to the next
                                            return@detectDragGestures
                                        } else {
                                            // Consuming the change keeps other gesture handlers
                                            // from also acting on a drag that this detector treats
                                            // as a page swipe.
                                            change.consume()

                                            // Simple horizontal swipe detection
                                            if (dragAmount.x < -50) {
                                                // Swipe left - next page
                                                pageState =
                                                    (pageState + 1).coerceAtMost(totalPages - 1)
                                                Log.e(
                                                    TAG,
                                                    "make page states increase to $pageState"
                                                )
                                            } else if (dragAmount.x > 50) {
                                                // Swipe right - previous page
                                                pageState = (pageState - 1).coerceAtLeast(0)
                                                Log.e(
                                                    TAG,
                                                    "make page states decrease to $pageState"
                                                )
                                            }
                                        }
                                    }
                                }

                            ) {

                            // Create a pager state with actual pages
                            val pagerState = rememberPagerState(pageCount = { totalPages })

                            // The context is taken here so page 0 can look up the linked device
                            // while composing.
                            val context = LocalContext.current

                            // The order matters. The conflict screen wins over the wizard, and
                            // when neither flag is set only the final page is shown.
                            when {

                                showConflictScreen -> {
                                    // Retry leaves through the main screen. Skip clears the
                                    // conflict flag and sets the wizard flag, so the pager branch
                                    // below is the one chosen from then on.
                                    LinkSimCardWizardPage(deviceAltId, onRetry = { activity.startMainActivity() }, onSkip = {
                                        showConflictScreen = false
                                        startWizardFromBeginning = true
                                    })
                                }

                                startWizardFromBeginning -> {
                                    HorizontalPager(
                                        state = pagerState,
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxSize(),
                                    ){ page ->
                                        val coroutineScope = rememberCoroutineScope()
                                        // Moves the pager one page on, never past the last page
                                        val goToNextPage: () -> Unit = {
                                            val nextPage = (pagerState.currentPage + 1).coerceAtMost(totalPages - 1)
                                            Log.e(TAG, "make page states increase to $nextPage")
                                            coroutineScope.launch {
                                                // On the last page nextPage equals the current page,
                                                // so this call does not move the pager. Each move
                                                // animates over 500 ms.
                                                pagerState.animateScrollToPage(
                                                    page = nextPage,
                                                    animationSpec = androidx.compose.animation.core.tween(
                                                        500
                                                    )
                                                )
                                            }
                                        }
                                        when {
                                            //Start screen
                                            page == 0 -> LinkSimCardWizardPage(LinkingUtils.getLinkedDevice(context),
                                                goToNextPage,
                                                goToNextPage)
                                            // Pages 1 and 4 show the same screen, and both of its
                                            // callbacks only advance the pager.
                                            page == 1 -> SimWizardPage2(onSkip = goToNextPage,
                                                onDone = goToNextPage)
                                            page == 2 -> SimWizardPage1(onDone = goToNextPage)
                                            // This page ends the wizard by opening the main screen
                                            // instead of advancing.
                                            page == 3 -> SimWizardPage3 {
                                                activity.startMainActivity()
                                            }
                                            page == 4 -> SimWizardPage2(onSkip = goToNextPage,
                                                onDone = goToNextPage)
                                            else -> {
                                                activity.startMainActivity()
                                            }
                                        }
                                    }
                                }

                                else -> {
                                    SimWizardPage3{
                                        activity.startMainActivity()
                                    }
                                }

                            }

                        }
                    }

                }
            }
        }

    }
}
