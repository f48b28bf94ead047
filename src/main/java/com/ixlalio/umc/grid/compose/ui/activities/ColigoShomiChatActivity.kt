/*
 * Shows the chat screen from a layout and keeps its call banner in step with CallState events
 * posted on EventBus. The activity is subscribed from onStart to onStop, so banner updates arrive
 * only while it is visible.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ColigoShomiChatActivity : AppCompatGridActivity() {

    companion object {
        val TAG: String? = ColigoShomiChatActivity::class.simpleName
    }

    /**
     * Scoped to this activity by the viewModels delegate and created on first access, which here
     * is the first CallState event.
     */
    private val callBannerViewModel: CallBannerViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(ColigoMessagesActivity.TAG, "onCreate")
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(R.layout.activity_shomi_chat_coligo)
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check matters because EventBus throws if the same subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        Log.i(ColigoMessagesActivity.TAG, "onResume")
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so the last CallState posted before onStart reaches this method as soon as the
     * activity registers. MAIN delivers it on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(callState: CallState) {
        callBannerViewModel.setOngoingCallBanner(callState)
    }

    override fun onNetworkDisconnected() {
    }

}
