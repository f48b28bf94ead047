/*
 * Hosts the Compose dial pad screen in a fragment and ties its subscriptions to the fragment
 * lifecycle. A number can arrive through the fragment arguments. Under "number" it only pre-fills
 * the view model in onCreate, while a missed-call callback number also cancels its notification
 * and places the call after one second. Between onStart and onStop the fragment listens to the
 * reach manager of the host activity's grid and to EventBus call-state events, and it clears the
 * typed number once a dialed call succeeds. Reach override updates push the selected caller ID
 * into the dial pad view model.
 */
package com.ixlalio.umc.umca.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.umca.screens.DialPadScreenContent
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.umca.viewmodel.DialpadViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.NetworkViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UmcaDialpadFragment: Fragment(R.layout.fragment_compose_view), ReachStatusUpdateListener {
    /**
     * Scoped to this fragment, unlike the caller ID and bottom navigation models, which are shared
     * by all fragments of the host activity.
     */
    private val dialpadViewModel by viewModels<DialpadViewModel>()
    private val callerIDViewModel by activityViewModels<SwyxCallerIDViewModel>()
    private val bottomNavigationViewModel by activityViewModels<BottomNavigationViewModel>()
    private val networkViewModel by viewModels<NetworkViewModel>()

    /**
     * Stays null when the host activity is not an AppCompatGridActivity, and then reach
     * subscription and override handling are skipped.
     */
    private var grid : Grid? = null

    private val tag = UmcaDialpadFragment::class.java.simpleName

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        val controller = findNavController()
        callerIDViewModel.loadTempCallerID()

        composeView.setContent {
            DialPadScreenContent(
                networkViewModel,
                callerIDViewModel,
                controller,
                dialpadViewModel
            )
        }

        // Dial the number passed by a missed call notification, if any
        val callBackNumber = arguments?.getString("BUNDLE_NOTIFICATION_CALL_BACK_KEY")
        callBackNumber?.let {
            Log.i(tag, "Notification Callback -> dial ${callBackNumber}")
            dialpadViewModel.phoneToCall.value = it
            dialpadViewModel.phoneNumberTextField.value = TextFieldValue(it)

            // Runs in the view lifecycle scope, so the delayed call is cancelled if the view is
            // destroyed within the delay.
            viewLifecycleOwner.lifecycleScope.launch {
                val notificationID = arguments?.getInt("BUNDLE_NOTIFICATION_CALL_BACK_ID_KEY")
                notificationID?.let { id ->
                    App.obtainNotificationHelper(requireContext()).cancelMissedCallNotification(id)
                }
                delay(1000)
                // Once the key is removed, a later onViewCreated for this fragment finds no
                // callback number and does not dial again.
                arguments?.remove("BUNDLE_NOTIFICATION_CALL_BACK_KEY")
                dialpadViewModel.call(View(requireContext()))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(tag,"onCreate()")
        // onCreate runs before onViewCreated, so the number set here is already in the view model
        // when the Compose content first reads it.
        grid = (activity as? AppCompatGridActivity)?.grid
        val number = arguments?.getString("number")
        Log.i(tag,"Number to dial $number")
        number?.let {
            Log.i(tag,"Set number: $it")
            dialpadViewModel.phoneToCall.value = it
            dialpadViewModel.phoneNumberTextField.value = TextFieldValue(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the bottom navigation shows the dial pad
        // section again after another section was selected.
        bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.DIALPAD)

    }


    override fun onStart() {
        super.onStart()
        activity?.let {
            (it as? SwyxMainActivity)?.showBottomNavigation()
            (it as? ColigoMainActivity)?.showBottomNavigation()
        }
        CallState.initialize()
        // Pairs with the unsubscribe in onStop, so reach updates arrive only while the fragment is
        // started.
        grid?.reachManager?.subscribe(this)

        // EventBus throws when an already registered subscriber registers again, so registration
        // is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        grid?.reachManager?.unsubscribe(this)

        // Unregister from EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The event is not sticky, so call states posted while the fragment is stopped are missed.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(callState: CallState) {
        if (callState.isDialedCallSuccessful) dialpadViewModel.backspaceClearAll()
    }

    override fun onDetach() {
        super.onDetach()
        // Resets the temporary caller ID key in the activity-shared model when the fragment leaves
        // its activity.
        callerIDViewModel.setTempCallerIDKey("")
    }

    override fun onUpdateOverrides() {
        try {
                grid?.let {
                    dialpadViewModel.setSelectedCallerID(it.reachManager.overrides)
                }
            } catch (e: UninitializedPropertyAccessException) {
                Log.d(tag,"UninitializedPropertyAccessException -> grid is not initialized ${e.message}")
        }
    }

    /**
     * This and the other status callbacks below do nothing, since the dial pad only reacts to
     * override updates.
     */
    override fun onDeviceAndForwardOverrides() {

    }

    override fun onStatusStart(status: String?) {

    }

    override fun onStatusAdded(status: String?) {

    }

    override fun onStatusDeleted(status: String?) {

    }

    override fun onStatusStop() {

    }
}
