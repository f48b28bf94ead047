/*
 * Hosts the Shomi chat screen as a Compose view and connects it to a Dialox conversation channel
 * through the Grid SDK. In onCreateView the fragment reads the host activity's intent extras,
 * subscribes its connection and Dialox listeners, and joins the channel. Incoming history and
 * messages are passed to ShomiChatViewModel, whose uiState drives ShomiMessagesScreenContent. The
 * channel is joined again on each connection callback and whenever the network status reports
 * connected. onDestroy leaves the channel and removes both listeners, so each subscription made in
 * onCreateView is undone there.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.dialox.ConversationMeta
import com.galvevik.vera.grid.dialox.DialoxHistory
import com.galvevik.vera.grid.dialox.DialoxHistoryEvent
import com.galvevik.vera.grid.dialox.DialoxListener
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoShomiChatActivity
import com.ixlalio.umc.grid.compose.ui.screens.chat.ShomiMessagesScreenContent
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatViewModel
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App
import kotlinx.coroutines.launch
import network.NetworkViewModel
import java.util.Locale

class ColigoShomiChatFragment : Fragment() {

    /**
     * Set from the host activity's intent extras in onCreateView, then read again whenever the
     * channel is rejoined from a callback.
     */
    var bundle: Bundle? = null
    private val networkViewModel: NetworkViewModel by viewModels()
    val shomiChatViewModel: ShomiChatViewModel by viewModels()
    private val callBannerViewModel: CallBannerViewModel by viewModels()
    /**
     * Assigned in onCreateView and used by sendUserMessage and onDestroy.
     */
    private lateinit var grid: Grid

    /**
     * Only a completed connection has an effect: it rejoins the channel with the stored extras.
     * The other states are ignored.
     */
    private val authListener = object : AuthListener {
        override fun onConnected() {
            joinDialoxChannel(bundle)
        }

        override fun onConnecting() {
        }

        override fun onDisconnected() {
        }

        override fun onError(error: GridError?) {
        }

    }

    /**
     * Registered with subscribeInternal, so it must be removed with the matching
     * unsubscribeInternal in onDestroy.
     */
    private val dialoxListener = object : DialoxListener {
        override fun onHistory(history: DialoxHistory?) {
            Log.i(
                ColigoShomiChatActivity.TAG,
                "RCV onHistory:: size " + history?.events?.size
            )
            shomiChatViewModel.onShomiHistoryReceived(history?.events)
        }

        override fun onConversationMeta(meta: ConversationMeta?) {
            Log.i(
                ColigoShomiChatActivity.TAG,
                "RCV conversationMeta:: unreadMessageCount ${meta?.unreadMessageCount}"
            )
        }

        // A null event is dropped. The work runs in the fragment's lifecycleScope rather than the
        // view's, so it is not tied to the view being alive.
        override fun onShomiMessageReceived(event: DialoxHistoryEvent?) {
            Log.i(
                ColigoShomiChatActivity.TAG,
                "RCV onShomiMessageReceived:: *******"
            )
            event?.let {
                lifecycleScope.launch {
                    shomiChatViewModel.onThinkingEvent(false)
                    // Example: if the last message has time 1000 and the incoming event has time
                    // 900, the last message is moved to 900 before the event is added. If either
                    // time is null, nothing is moved.
                    val lastMessage = shomiChatViewModel.getLastMessage()
                    val messageTime = it.time
                    if (lastMessage != null && messageTime != null) {
                        if (messageTime < lastMessage.time) {
                            // Move the last message back to the received message's time so the list keeps its order
                            shomiChatViewModel.updateMessageTime(lastMessage.id, messageTime)
                        }
                    }
                    shomiChatViewModel.onShomiHistoryReceived(listOf(it))
                }
            }
        }

        // Summaries and deletions are only logged. The thinking callback does nothing here;
        // thinking is cleared only when a message arrives.
        override fun onSummaryReceived(summary: String) {
            Log.i(
                ColigoShomiChatActivity.TAG,
                "RCV onSummaryReceived"
            )
        }

        override fun onShomiThinkingEvent(isThinking: Boolean) {
        }

        override fun onDeleted() {
            Log.i(
                ColigoShomiChatActivity.TAG,
                "Summary deleted"
            )
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Throws ClassCastException unless the host activity is an AppCompatGridActivity.
        val gridActivity = activity as AppCompatGridActivity
        grid = gridActivity.grid
        bundle = gridActivity.intent.extras

        // The channel is joined right away and not only on onConnected, so an already connected
        // client still joins.
        grid.connectionManager.subscribe(authListener)
        grid.dialoxManager.subscribeInternal(dialoxListener)
        joinDialoxChannel(bundle)

        // This is false only in the smart mobile flavor when the activity was started without
        // extras; every other combination enables the button.
        val isButtonEnabled = (!FlavorHelper.isSmartMobileApp() || (FlavorHelper.isSmartMobileApp() && bundle != null))
        observeNetworkStateFlow()

        return ComposeView(requireContext()).apply {
            // Keeps the composition alive until the view tree's lifecycle is destroyed instead of
            // disposing it on detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val uiState by shomiChatViewModel.uiState.collectAsStateWithLifecycle()
                ShomiMessagesScreenContent(
                    navigateToSummaryFragment = { message: String ->
                        val navController = this.findNavController()
                        val action =
                            ColigoShomiChatFragmentDirections.actionColigoShomiChatFragmentToEditSummaryFragment(
                                message,
                                true
                            )
                        navController.navigate(action)
                    },
                    uiState = uiState,
                    networkViewModel = networkViewModel,
                    callBannerViewModel = callBannerViewModel,
                    shomiChatViewModel = shomiChatViewModel,
                    sendUserMessage = { msg: String ->
                        sendUserMessage(msg)
                    },
                    isButtonEnabled = isButtonEnabled,
                    showTopBar = (gridActivity !is ColigoMainActivity)
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears user messages each time the fragment pauses, so they do not persist across pause
        // and resume.
        shomiChatViewModel.clearUserMessages()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the channel before removing the listeners.
        grid.dialoxManager.leave()
        grid.dialoxManager.unsubscribeInternal(dialoxListener)
        grid.connectionManager.unsubscribe(authListener)
    }

    /**
     * Adds the user's message to the chat and sends it through the Grid SDK when the network is available;
     * otherwise the message is marked as failed.
     */
    fun sendUserMessage(message: String) {
        // Reads the network status once at send time; a later change in connectivity does not
        // resend the message.
        val isConnected = networkViewModel.networkStatus.value
        val userMessage = shomiChatViewModel.createUserMessage(message)
        // The message is added before the connectivity check, so it appears in the chat even when
        // it is then marked as failed.
        shomiChatViewModel.addUserMessageToFlow(userMessage)
        if (isConnected) {
            shomiChatViewModel.sendUserMessage(grid, userMessage)
        } else {
            // Offline: mark the message as failed
            shomiChatViewModel.updateMessageState(userMessage.id, MessageStatus.ERROR)
        }
    }

    private fun observeNetworkStateFlow() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Keeps collecting until the fragment's view is destroyed.
            networkViewModel.networkStatus.collect { isConnected ->
                // Rejoin the channel whenever the network comes back
                if (isConnected) {
                    joinDialoxChannel(bundle)
                }
            }
        }
    }

    internal fun joinDialoxChannel(bundle: Bundle?) {
        val lang = Locale.getDefault().language
        // With no extras this joins conversation "main" as party "caller", with an empty number
        // and company name "coligo". The language is the default locale's language code, for
        // example "en".
        val conversationId = bundle?.getString("conversation_id") ?: "main"
        val party = bundle?.getString("party") ?: "caller"
        val number = bundle?.getString("number") ?: ""
        val companyName = bundle?.getString("company_name") ?: "coligo"
        // Uses the provider's Grid instance rather than the grid field, so the lateinit field does
        // not need to be assigned yet.
        GridProvider.INSTANCE.obtain(App.appContext).dialoxManager.joinChannel(
            conversationId,
            lang,
            party,
            number,
            companyName,
            "swyx"
        )
    }
}
