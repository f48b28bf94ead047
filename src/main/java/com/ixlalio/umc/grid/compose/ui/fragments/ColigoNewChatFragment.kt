/*
 * Shows a Compose screen for picking chat members and starts a chat from that selection. When the
 * view is created, the fragment renders FragmentNewChatContent, takes the Grid from the host
 * activity and registers a roster client. That client's insert callback pushes the client's
 * current users into the view model. On Next, the selected count decides the path: one user gets a
 * direct chat through the chat manager and then the messages activity, while two or more go to
 * group setup with their ids. onDestroy detaches the roster client.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.chatroom.CHAT_TYPE
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterUsersFilteredClient
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatCreationActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentNewChatContent
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatAddMembersViewModel
import network.NetworkViewModel

class ColigoNewChatFragment : Fragment(R.layout.fragment_compose_view) {
    companion object {
        val TAG = ColigoNewChatFragment::class.simpleName
    }

    private val viewModel: ChatAddMembersViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()

    /**
     * Assigned in onViewCreated before registerClient runs, because registering reads
     * grid.rosterManager.
     */
    private lateinit var grid: Grid

    /**
     * Keeps the registered instance so unregisterClient can unsubscribe and detach that same
     * object; null until registerClient runs.
     */
    private var rosterUsersFilteredClient: RosterUsersFilteredClient? = null

    private val itemsSearchUpdateCallback = DataClientItemsUpdateCallback { instances ->
        Log.i(TAG, "onUpdate() called with: instances = [ $instances ]")
    }

    /**
     * On insert, reads the client's whole current list with get() and passes it to the view model;
     * a null client or list is skipped.
     */
    private val itemsSearchInsertCallback = DataClientInsertCallback {
        Log.i(TAG, "itemsSearchInsertCallback onInsert: ")
        rosterUsersFilteredClient?.get()?.let {
            viewModel.setData(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            FragmentNewChatContent(viewModel = viewModel,
                networkViewModel = networkViewModel,
                onBackClick = {
                    activity?.finish()
                },
                onNextClick = {
                    when (viewModel.getSelectedUsersCount()) {
                        // With no users selected, Next has no effect.
                        0 -> {
                            /* do nothing */
                        }
                        // For example, one selected user creates a direct chat, and three go to
                        // group setup.
                        1 -> {
                            createDirectChat()
                        }
                        else -> {
                            createGroupChat()
                        }
                    }
                })
        }

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        grid = (activity as ColigoChatCreationActivity).grid
        registerClient()
    }

    private fun createGroupChat() {
        val selectedIds = viewModel.getSelectedIds()
        // The selected ids travel to the group setup destination as an array argument.
        findNavController().navigate(
            ColigoNewChatFragmentDirections.actionColigoNewChatFragmentToColigoGroupSetupFragment(selectedIds.toTypedArray())
        )
    }

    private fun createDirectChat() {
        // If the chat manager is null, nothing happens and no error is shown.
        grid.chatManager?.let {
            // Reached only when the selected count is 1; first() throws on an empty list.
            val user: RosterUser = viewModel.selectedUsers.first()
            val userId = user.getFieldValue(RosterUser.ID)
            it.createChat(CHAT_TYPE.DIRECT, userId, object : CreateRoomChatCallback {
                override fun onChatCreate(chatId: String?) {
                    Log.i(TAG, "onChatCreate: $chatId")
                    // The fragment may be detached when the callback arrives, so everything
                    // depends on a live activity; toasts are posted through runOnUiThread.
                    activity?.let {
                        if (chatId != null) {
                            val intent = Intent(it, ColigoMessagesActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("chat_id", chatId)
                            intent.putExtras(bundle)
                            startActivity(intent)
                            // Finishing the creation activity keeps Back from returning to the
                            // member picker.
                            activity?.finish()
                        } else {
                            it.runOnUiThread { Toast.makeText(it, "Error", Toast.LENGTH_SHORT).show() }
                        }
                    }
                }

                override fun onChatCreatedError(error: GridError?) {
                    activity?.let {
                        it.runOnUiThread {
                            Toast.makeText(it, error?.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterClient()
    }

    private fun registerClient() {
        // Drops any earlier client first, so recreating the view does not leave two clients
        // subscribed.
        unregisterClient()
        RosterUsersFilteredClient().apply {
            rosterUsersFilteredClient = this
            subscribe(itemsSearchUpdateCallback)
            subscribe(itemsSearchInsertCallback)
            grid.rosterManager.registerClient(this)
        }
    }

    private fun unregisterClient() {
        // Does nothing when no client was ever registered; the field keeps its reference
        // afterwards.
        rosterUsersFilteredClient?.apply {
            unsubscribe(itemsSearchUpdateCallback)
            unsubscribe(itemsSearchInsertCallback)
            grid.rosterManager.unregisterClient(this)
        }
    }
}
