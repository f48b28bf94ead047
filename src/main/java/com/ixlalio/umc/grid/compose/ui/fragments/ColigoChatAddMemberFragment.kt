/*
 * Shows a Compose screen for choosing roster users and adds the chosen ones to the chat whose id
 * the hosting activity supplies. When the view is created it takes the grid and chat id from the
 * activity, registers a filtered roster client whose insert callback passes the roster to the view
 * model, and finds the matching ChatRoom. On every resume, populateMembers runs on a single-thread
 * executor. If the roster is missing or empty it asks the provider to fetch it and runs again from
 * the success callback; otherwise it posts the chat's current members to the view model on the UI
 * thread. Adding members also runs on that executor and closes the activity on success.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.chatroom.AddChatMembersCallback
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.chatroom.IChatManager
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataProviderObtainingCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.Roster
import com.galvevik.vera.grid.roster.clients.RosterUsersFilteredClient
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatDetailsActivity
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentNewChatContent
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatAddMembersViewModel
import network.NetworkViewModel
import android.widget.Toast
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class ColigoChatAddMemberFragment : Fragment(R.layout.fragment_compose_view) {

    private val viewModel: ChatAddMembersViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()
    /**
     * A single worker thread, so roster reads and member additions run off the main thread, one
     * after another, in the order they were submitted.
     */
    private lateinit var executor: Executor
    private var rosterUsersFilteredClient: RosterUsersFilteredClient? = null
    private lateinit var grid: Grid
    private lateinit var chatId: String
    private lateinit var chatRoom: ChatRoom

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment can outlive its view, so this guard reuses the existing executor when the
        // view is recreated instead of starting another thread each time.
        if (!::executor.isInitialized) executor = Executors.newSingleThreadExecutor()

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            // The first lambda goes back one screen; the second starts addMembers.
            FragmentNewChatContent(viewModel,
                networkViewModel,
                R.string.im_group_add_members,
                {
                    findNavController().navigateUp()
                },
                {
                    addMembers()
                })
        }

        // The fragment must be hosted by ColigoChatDetailsActivity, or this cast throws. The grid
        // must be read here, before registerClient uses it.
        val roomActivity = activity as ColigoChatDetailsActivity
        grid = roomActivity.grid
        chatId = roomActivity.chatId
        registerClient()
        setChatRoom()
    }

    private fun addMembers() {
        executor.execute {
            val selectedIds = viewModel.getSelectedIds()
            // If nothing is selected, no request is sent and the screen stays open.
            if (selectedIds.isNotEmpty()) {
                val addChatMembersCallback = object : AddChatMembersCallback {
                    override fun onChatMembersAdded() {
                        // On success the whole hosting activity closes, not just this fragment.
                        activity?.finish()
                    }

                    override fun onChatMembersAddedError(error: GridError) {
                        Log.e(TAG, "onChatMembersAddedError() called with: error = [$error]")
                        // The toast is shown on the main thread, and only while the fragment still
                        // has a context.
                        activity?.runOnUiThread {
                            context?.let { Toast.makeText(it, error.errorMessage, Toast.LENGTH_LONG).show() }
                        }
                    }
                }
                val chatManager: IChatManager = grid.chatManager
                chatManager.addMembers(chatId, selectedIds, addChatMembersCallback)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the member list is rebuilt each time the screen comes back.
        populateMembers()
    }

    private fun setChatRoom() {
        val chatRooms: MutableCollection<ChatRoom> =
            (ChatRoomProvider.INSTANCE.get() as ChatRoomList).chatRooms
        // Scans for the first room whose chatId equals the activity's id, skipping rooms with a
        // null id. If no room matches, nothing is assigned.
        for (chatRoom in chatRooms) {
            if (chatRoom.chatId == null) continue
            if (chatRoom.chatId
                    .equals(chatId)
            ) {
                this@ColigoChatAddMemberFragment.chatRoom = chatRoom
                viewModel.setChatRoom(chatRoom)
                break
            }
        }
    }

    override fun onDestroy() {
        // The roster client is unregistered before super.onDestroy, so its callbacks stop reaching
        // this fragment.
        unregisterClient()
        super.onDestroy()
    }

    private val dataRosterProviderObtainingCallback: DataProviderObtainingCallback<Roster> =
        object : DataProviderObtainingCallback<Roster> {
            override fun onSuccess(instance: Roster) {
                // Running populateMembers again after the fetch finishes takes the member-matching
                // branch if the roster now has users.
                populateMembers()
            }

            override fun onError(message: String) {
                Log.d(
                    ColigoManageMembersFragment.TAG,
                    "onError() called with: message = [$message]"
                )
            }
        }
    private val itemsSearchUpdateCallback: DataClientItemsUpdateCallback =
        DataClientItemsUpdateCallback({ instances ->
            Log.i(
                ColigoNewChatFragment.TAG,
                "onUpdate() called with: instances = [ $instances ]"
            )
        })
    private val itemsSearchInsertCallback: DataClientInsertCallback =
        DataClientInsertCallback {
            Log.i(
                ColigoNewChatFragment.TAG,
                "itemsSearchInsertCallback onInsert: "
            )
            // Each insert sends the client's current roster to the view model as the list of users
            // to choose from.
            if (rosterUsersFilteredClient != null) {
                val roster: Roster = rosterUsersFilteredClient!!.get()
                viewModel.setData(roster)
            }
        }

    private fun registerClient() {
        // A new client is made, and both callbacks are attached before the client is handed to the
        // roster manager.
        rosterUsersFilteredClient = RosterUsersFilteredClient()
        rosterUsersFilteredClient!!.subscribe(itemsSearchUpdateCallback)
        rosterUsersFilteredClient!!.subscribe(itemsSearchInsertCallback)
        grid.rosterManager.registerClient(rosterUsersFilteredClient)
    }

    private fun unregisterClient() {
        if (rosterUsersFilteredClient != null) {
            rosterUsersFilteredClient!!.unsubscribe(itemsSearchUpdateCallback)
            rosterUsersFilteredClient!!.unsubscribe(itemsSearchInsertCallback)
            grid.rosterManager.unregisterClient(rosterUsersFilteredClient)
        }
    }

    private fun populateMembers() {
        executor.execute {
            // The provider's roster is read twice: a null roster or an empty user list both
            // trigger a fetch instead of matching.
            if ( RosterProvider.INSTANCE.get() == null || (RosterProvider.INSTANCE.get() as Roster).users
                    .isEmpty()
            ) {
                RosterProvider.INSTANCE.obtain(dataRosterProviderObtainingCallback)
            } else {
                // Keep only the roster users that are active members of this chat
                val users: MutableList<RosterUser> = ArrayList()
                val mRosterUsers =
                    (RosterProvider.INSTANCE.get() as Roster).users
                for (user in mRosterUsers) {
                    // A roster user is kept if its ID equals the id of any active member. Example:
                    // with roster users A, B and C and members with B's and D's ids, only B is
                    // kept. Entries with empty ids never match.
                    for (member in chatRoom.getActiveMembers(true)) {
                        val userId = user.getFieldValue(RosterUser.ID)
                        if (TextUtils.isEmpty(userId)) continue
                        if (TextUtils.isEmpty(member.id)) continue
                        if (member.id.equals(userId)) {
                            users.add(user)
                            break
                        }
                    }
                }
                // The view model is updated on the UI thread, and this is skipped if the fragment
                // is no longer attached.
                activity?.runOnUiThread {

                    viewModel.setMembers(users)
                }
            }
        }
    }

    companion object {
        val TAG =
            ColigoChatAddMemberFragment::class.simpleName
    }
}
