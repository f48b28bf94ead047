/*
 * Shows a chat room's members in a Compose screen and lets the user remove a member after
 * confirming, or navigate to add one. On view creation the host activity supplies the grid and
 * chat id, and setChatRoom finds the matching room. While the fragment is resumed, a
 * ChatRoomGroupedClient is registered, and each update re-runs populateMembers. populateMembers
 * fetches the roster if it is missing, filters it on an IO coroutine, and posts the result to
 * ChatDetailsViewModel on the UI thread. Removal is two-step: setting userPendingKick opens a
 * dialog, and confirming calls removeMember.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.IConnectionManager
import com.galvevik.vera.grid.auth.AuthModelProvider
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.chatroom.RemoveChatMemberCallback
import com.galvevik.vera.grid.chatroom.client.ChatRoomGroupedClient
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataProviderObtainingCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.Roster
import com.galvevik.vera.grid.settings.SettingsState
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatDetailsActivity
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentManageMembersContent
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatDetailsViewModel
import com.ixlalio.umc.utils.common.Logger
import java.security.GeneralSecurityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ColigoManageMembersFragment : Fragment(R.layout.fragment_compose_view){



    companion object{
     val TAG=ColigoManageMembersFragment::class.simpleName
    }



    private lateinit var grid: Grid

    private lateinit var chatRoomGroupedClient: ChatRoomGroupedClient



    private lateinit var chatId: String

    private lateinit var chatRoom: ChatRoom
    private val viewModel: ChatDetailsViewModel by viewModels()

    /**
     * Compose state behind the removal dialog: non-null shows the dialog, and both buttons reset
     * it to null so the dialog closes.
     */
    private var userPendingKick by mutableStateOf<RosterUser?>(null)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // ColigoChatDetailsActivity.
        grid = (activity as ColigoChatDetailsActivity).grid
        chatId=(activity as ColigoChatDetailsActivity).chatId
        setChatRoom()
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            // The member list is composed only when a manager user is resolved, so an unresolved
            // chat room renders nothing here.
            getAminUser()?.let {
                FragmentManageMembersContent({
                   showKickDialog(it)
                },findNavController(),
                    {
                    addNewMember()
                },it)
            }
            // Reading userPendingKick inside setContent makes showKickDialog trigger
            // recomposition, which is what displays the dialog.
            userPendingKick?.let {
                AppTheme(
                    Brand.findBrandByBuildName("swyx"),
                ) {
                    AppAlertDialog(
                        getString(R.string.im_room_remove_member),
                        getString(R.string.im_remove_member),
                        getString(R.string.ok),
                        {
                            // Keeps the user before clearing the state, so the removal still gets
                            // its target after the dialog is dismissed.
                            val user = userPendingKick
                            userPendingKick=null
                            user?.let { removeMember(it) }
                        },
                        getString(R.string.cancel),
                        {
                            userPendingKick = null
                        }
                    )
                }
            }
        }

    }


    private val dataRosterProviderObtainingCallback =
        object : DataProviderObtainingCallback<Roster> {
            // Runs after an obtain started by populateMembers, which is then retried now that a
            // roster exists. onError only logs, so the member list stays as it was.
            override fun onSuccess(data: Roster) {
                Logger.i("dataRosterProviderObtainingCallback")
                populateMembers()
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError() called with: message = [$message]")

            }
        }

    override fun onResume() {
        super.onResume()
        populateMembers()
        // A fresh client is created on every resume, and onPause unsubscribes and unregisters that
        // same instance.
        chatRoomGroupedClient = ChatRoomGroupedClient()
        chatRoomGroupedClient.subscribe(itemsUpdateCallback)
        ChatRoomProvider.INSTANCE.register(chatRoomGroupedClient)
    }

    override fun onPause() {
        super.onPause()
        chatRoomGroupedClient.unsubscribe(itemsUpdateCallback)
        ChatRoomProvider.INSTANCE.unregister(chatRoomGroupedClient)
    }

    private val itemsUpdateCallback =
        DataClientItemsUpdateCallback { collection ->
            activity?.runOnUiThread {
                Logger.i("itemsUpdateCallback instances " + collection.size)
                if (!::chatRoom.isInitialized) setChatRoom()
                populateMembers()
            }
        }


    /**
     * Scans the provider's rooms and keeps the first one whose chatId equals this fragment's id.
     * If there is no match, chatRoom stays uninitialized and populateMembers does nothing.
     */
    private fun setChatRoom() {
        val roomList = ChatRoomProvider.INSTANCE.get() as ChatRoomList

        for (chatRoom in roomList.chatRooms) {
            if (chatRoom.chatId == null) continue
            val chatRoomId = chatRoom.chatId
            if (chatRoomId == chatId) {
                this.chatRoom = chatRoom
                viewModel.setChatRoom(chatRoom)
                break
            }
        }

    }


    /**
     * If the view model reports member management enabled, the logged-in user is returned.
     * Otherwise it returns the roster entry whose ID matches the room admin. It returns null when
     * the room, the admin, the roster or a match is missing.
     */
    private fun getAminUser(): RosterUser? {
        if(viewModel.isMangeMembersEnabled())
            return getLoggedInUser()
        if (!::chatRoom.isInitialized) return null
        val chatAdmin=chatRoom.chatRoomAdmin
        val roster = RosterProvider.INSTANCE.get()
        chatAdmin?.let { chatAdmin ->
            val chatMemberId = chatAdmin.id

            roster?.users?.forEach {
                val userId = it.getFieldValue(RosterUser.ID)
                if (chatMemberId == userId) {

                    return it
                }
            }
        }
        return null
    }


    private fun populateMembers(){
        if (!::chatRoom.isInitialized) return
        lifecycleScope.launch(Dispatchers.IO) {
            val roster = RosterProvider.INSTANCE.get()
            if (roster == null || roster.users.isEmpty()) {
                // Asynchronous fetch whose success callback calls populateMembers again.
                RosterProvider.INSTANCE.obtain(dataRosterProviderObtainingCallback);

            }else {
                    val rosterMembers = arrayListOf<RosterUser>()
                // Loops over roster users and checks each against the active non-admin members,
                // adding it on the first non-empty ID match. The result keeps roster order with no
                // duplicates. Example: roster [A, B, C] with active members B (member) and A
                // (admin) gives [B].
                roster.users.forEach {
                    for (chatMember in chatRoom.getActiveMembers(true)) {
                        if (chatMember.role == ChatRoom.CHAT_ROLE_TYPE_ADMIN){
                            continue
                        }
                            val userId = it.getFieldValue(RosterUser.ID)
                            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(chatMember.id) && chatMember.id == userId) {
                                rosterMembers.add(it)
                                break

                            }
                        }
                }
                // When management is disabled, the logged-in user goes first; the earlier example
                // becomes [me, B].
                if (!viewModel.isMangeMembersEnabled()){
                    getLoggedInUser()?.let { user->
                        rosterMembers.add(0,user)
                    }

                }
                // The view model is updated on the UI thread even though the filtering ran on
                // Dispatchers.IO.
                activity?.runOnUiThread {
                    viewModel.setMembers(rosterMembers)
                }
            }
        }

    }


    /**
     * Builds the current user from settings instead of the roster. Missing settings become empty
     * strings, and presence falls back to "online". It returns null on GeneralSecurityException,
     * throws if the active model has no userId, and also stores the user in the view model.
     */
    private fun getLoggedInUser(): RosterUser? {
        val connectionManager: IConnectionManager = grid.connectionManager
        val userSettings: SettingsState = connectionManager.getUserSettings()
        val userId: String = try {
            AuthModelProvider.INSTANCE.getActiveModel().userId!!
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, e.message, e)
            return null
        }

        val user: RosterUser = RosterUser()
        user.setFieldValue(RosterUser.ID, userId)
        val extension: String =
            userSettings.getValue(SettingsState.EXTENSION) ?: ""
        val job_title: String =
            userSettings.getValue(RosterUser.JOB_TITLE) ?: ""
        val avatar: String =
            userSettings.getValue(RosterUser.AVATAR) ?: ""
        val displayName: String =
            userSettings.getValue(RosterUser.DISPLAY_NAME) ?: ""
        val presenceCode = DataStoreManager.getStringSync("my_presence_code_key", "online")
        user.setFieldValue(RosterUser.EXTENSION, extension)
        user.setFieldValue(RosterUser.JOB_TITLE, job_title)
        user.setFieldValue(RosterUser.AVATAR, avatar)
        user.setFieldValue(RosterUser.DISPLAY_NAME, displayName)
        user.setFieldValue(RosterUser.PRESENCE_CODE, presenceCode)
        viewModel.setLoggedInUser(user)
        return user

    }

    private fun addNewMember(){
        // Uses the navigation-generated directions, so the destination must exist in the nav graph
        // for this fragment.
        val  action = ColigoManageMembersFragmentDirections.actionColigoManageMembersFragmentToColigoChatAddMemberFragment()
        findNavController().navigate(action)
    }


    private fun showKickDialog(user:RosterUser) {
        userPendingKick=user
    }

    /**
     * Removes by chat id and the user's roster ID. Both outcomes are only logged, and the local
     * list changes only when populateMembers runs again, for example from itemsUpdateCallback.
     */
    private fun removeMember(user: RosterUser){
        val chatManager = grid.chatManager
        chatManager.removeMember(

            chatId,
            user.getFieldValue(RosterUser.ID),
            object : RemoveChatMemberCallback {
                override fun onChatMemberRemoved() {
                    Log.i(TAG, "onChatMemberRemoved")
                }

                override fun onChatMemberRemovedError(error: GridError?) {
                    Log.i(TAG, "onChatMemberRemovedError $error")
                }
            },
        )
    }
    }
