/*
 * Shows the details of one chat room as a Compose screen inside ColigoChatDetailsActivity, taking
 * the grid and chat id from that activity. When the view is created, it finds the matching
 * ChatRoom in ChatRoomProvider's list, hands it to ChatDetailsViewModel, and then composes the
 * content along with a dialog host. While the fragment is resumed, a ChatRoomGroupedClient is
 * subscribed and registered, so item updates refresh the member count and room name on the UI
 * thread. Leaving or deleting the room first asks for confirmation in a dialog kept in Compose
 * state. It then calls the chat manager, finishing the activity on success and showing a toast
 * with the error otherwise.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomDeleteCallback
import com.galvevik.vera.grid.chatroom.ChatRoomLeaveCallback
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.chatroom.ChatRoomUpdateCallback
import com.galvevik.vera.grid.chatroom.client.ChatRoomGroupedClient
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatDetailsActivity
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentChatDetailsContent
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatDetailsViewModel

import network.NetworkViewModel

class ColigoChatDetailsFragment : Fragment(R.layout.fragment_compose_view) {

    companion object {

        val TAG: String = ColigoChatDetailsFragment::class.java.simpleName
    }

    private val viewModel: ChatDetailsViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()

    private lateinit var grid: Grid
    /**
     * Read from the host activity in onViewCreated. setChatRoom uses it to pick the room, and the
     * rename call sends it to the chat manager.
     */
    private lateinit var chatId: String
    /**
     * Assigned only by setChatRoom, and only when a listed room's chatId equals chatId. The
     * dialogs and the leave and delete calls read it, so a match must have been found before any
     * of them run.
     */
    private lateinit var chatRoom: ChatRoom
    /**
     * A new instance is created in each onResume. onPause unsubscribes and unregisters that same
     * instance.
     */
    private lateinit var chatRoomGroupedClient: ChatRoomGroupedClient

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be ColigoChatDetailsActivity, because the grid and chat id come from that
        // cast.
        val activity = this.activity as ColigoChatDetailsActivity
        grid = activity.grid
        chatId = activity.chatId

        // Runs before setContent, so the view model already holds the room when the content first
        // composes.
        setChatRoom()

        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                FragmentChatDetailsContent(
                    networkViewModel = networkViewModel,
                    onAddNewMember = ::addNewMember,
                    onManageMembers = ::manageMembers,
                    onLeaveRoom = ::leaveRoom,
                    onDeleteRoom = ::deleteRoom,
                    onNavigateBack = { activity.finish() },
                    onRoomNameUpdate = ::updateRoomName
                )
                // Composed after the content, so any dialog it shows is drawn above the screen. It
                // recomposes whenever activeDialog changes.
                ChatDetailsDialogHost()
            }
        }

    }

    private enum class ChatDetailsDialog {
        LEAVE_ROOM,
        DELETE_ROOM
    }

    /**
     * Updates may arrive off the main thread, so the work is posted to the UI thread. If the
     * fragment has no activity at that moment, the update is dropped. The item list is used only
     * for the count in the log.
     */
    private val itemsUpdateCallback = DataClientItemsUpdateCallback { items ->
        activity?.runOnUiThread {
            Log.i(TAG, "itemsUpdateCallback instances ${items.size}")
            viewModel.updateMembersCount()
            viewModel.refreshChatRoomName()
        }
    }
    /**
     * Compose state, so setting it recomposes ChatDetailsDialogHost. A value of null means no
     * dialog is shown.
     */
    private var activeDialog by mutableStateOf<ChatDetailsDialog?>(null)

    override fun onResume() {
        super.onResume()

        chatRoomGroupedClient = ChatRoomGroupedClient()
        chatRoomGroupedClient.subscribe(itemsUpdateCallback)
        // Registered after subscribing, so the client already has its callback before the provider
        // starts using it.
        ChatRoomProvider.INSTANCE.register(chatRoomGroupedClient)
    }

    override fun onPause() {
        super.onPause()

        chatRoomGroupedClient.unsubscribe(itemsUpdateCallback)
        ChatRoomProvider.INSTANCE.unregister(chatRoomGroupedClient)
    }

    private fun setChatRoom() {
        // Casts the provider's current value to ChatRoomList. The first room whose chatId matches
        // wins, because the loop breaks on it.
        val chatRooms = ChatRoomProvider.INSTANCE.get() as ChatRoomList
        for (chatRoom in chatRooms.chatRooms) {
            // Rooms without a chat id are skipped and can never match.
            if (chatRoom.chatId == null) {
                continue
            }
            if (chatRoom.chatId == chatId) {
                this.chatRoom = chatRoom
                viewModel.setChatRoom(chatRoom)
                break
            }
        }
    }

    private fun addNewMember() {
        val action = ColigoChatDetailsFragmentDirections
            .actionColigoChatDetailsFragmentToColigoChatAddMemberFragment()
        findNavController().navigate(action)
    }

    private fun manageMembers() {
        val action = ColigoChatDetailsFragmentDirections
            .actionColigoChatDetailsFragmentToColigoManageMembersFragment()
        findNavController().navigate(action)
    }

    private fun leaveRoom() {
        // Opens the confirmation dialog only. The leave request is sent from the dialog's confirm
        // action.
        activeDialog = ChatDetailsDialog.LEAVE_ROOM
    }

    private fun deleteRoom() {
        activeDialog = ChatDetailsDialog.DELETE_ROOM
    }

    @Composable
    private fun ChatDetailsDialogHost() {
        when (activeDialog) {
            null -> Unit
            // A null resolvedChatName becomes an empty string in the message text.
            ChatDetailsDialog.LEAVE_ROOM -> AppAlertDialog(
                title = getString(R.string.mtrx_leave_room_title),
                message = getString(
                    R.string.mtrx_leave_room_body,
                    chatRoom.resolvedChatName ?: ""
                ),
                confirmText = getString(R.string.mtrx_rooms_option_leave),
                onConfirm = {
                    activeDialog = null
                    leaveChatRoom()
                },
                dismissText = getString(R.string.cancel),
                onDismiss = { activeDialog = null }
            )

            // Same flow as the leave dialog, but the confirm button is marked destructive and
            // starts the delete request.
            ChatDetailsDialog.DELETE_ROOM -> AppAlertDialog(
                title = getString(R.string.mtrx_delete_room_title),
                message = getString(
                    R.string.mtrx_delete_room_body,
                    chatRoom.resolvedChatName ?: ""
                ),
                confirmText = getString(R.string.delete),
                onConfirm = {
                    activeDialog = null
                    deleteChatRoom()
                },
                dismissText = getString(R.string.cancel),
                onDismiss = { activeDialog = null },
                destructive = true
            )
        }
    }

    /**
     * On success, the new name is applied locally through the view model instead of waiting for an
     * item update. On failure, the error message is shown in a short toast.
     */
    private fun updateRoomName(newName: String) {
        grid.chatManager.updateChatName(chatId, newName, object :
            ChatRoomUpdateCallback {
            override fun onChatUpdate() {
                activity?.runOnUiThread {
                    viewModel.applyLocalChatRoomName(newName)
                }
            }

            override fun onChatUpdateError(error: GridError?) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, error?.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun leaveChatRoom() {
        // The rooms passed to the success callback are ignored. Success only finishes the host
        // activity.
        grid.chatManager.leaveChat(chatRoom.chatId, object : ChatRoomLeaveCallback {
            override fun onChatLeave(vararg chatRooms: ChatRoom) {
                startMainActivity()
            }

            override fun onChatLeaveError(error: GridError?) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, error?.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun deleteChatRoom() {
        // On success the host activity is finished. On failure the error message is shown in a
        // toast on the UI thread.
        grid.chatManager.deleteChat(chatRoom.chatId, object : ChatRoomDeleteCallback {
            override fun onChatDelete(vararg chatRooms: ChatRoom) {
                startMainActivity()
            }

            override fun onChatDeleteError(error: GridError?) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, error?.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Does not start any activity. It only finishes the current host, and does nothing if the
     * fragment has no activity.
     */
    private fun startMainActivity() {
        activity?.finish()
    }
}
