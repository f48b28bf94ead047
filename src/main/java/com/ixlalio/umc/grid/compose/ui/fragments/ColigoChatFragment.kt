/*
 * Hosts the chat list in a compose view and keeps its view model fed with chat rooms while the
 * fragment is resumed. onResume builds a fresh grouped client, subscribes four data callbacks to
 * it, registers it with the room provider and listens to the grid's chat manager. onPause undoes
 * each of these steps and drops the client. Every callback funnels into refreshChats, which reads
 * the client's rooms, or the provider's when no client is set, and posts them to the view model on
 * the UI thread.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.chatroom.client.ChatRoomGroupedClient
import com.galvevik.vera.grid.data.DataClientDeleteCallback
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataClientUpdateCallback
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatCreationActivity
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentChatContent
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatListViewModel
import network.NetworkViewModel

/**
 * The chats tab (fragment_chat in both main screens' graphs). It shows the rooms of a grouped chat
 * room client and refreshes them on every room change while resumed.
 */
class ColigoChatFragment : Fragment(R.layout.fragment_compose_view) {

    companion object {
        val TAG = ColigoChatFragment::class.simpleName
    }

    /**
     * Both view models are scoped to this fragment, so they live and die with it and are not
     * shared with the host activity.
     */
    private val viewModel: ChatListViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()

    /**
     * Assigned in onViewCreated, which runs before onResume and onPause use it.
     */
    private lateinit var grid: Grid
    /**
     * Non-null only between onResume and onPause. While it is null, refreshChats reads straight
     * from the provider.
     */
    private var chatRoomGroupedClient: ChatRoomGroupedClient? = null

    /**
     * Held as fields so onPause can unsubscribe the very same instances that onResume subscribed.
     */
    private val insertCallback = DataClientInsertCallback { refreshChats() }
    private val updateCallback = DataClientUpdateCallback { refreshChats() }
    private val deleteCallback = DataClientDeleteCallback { refreshChats() }
    private val itemsUpdateCallback = DataClientItemsUpdateCallback { refreshChats() }

    /**
     * Only room additions and deletions are overridden to trigger a refresh. Other chat events are
     * left to the adapter.
     */
    private val chatListener = object : ChatListenerAdapter() {
        override fun onChatAdd(vararg chatRooms: ChatRoom?) {
            refreshChats()
        }

        override fun onChatDelete(vararg chatRooms: ChatRoom?) {
            refreshChats()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host is the main screen, a grid activity.
        grid = (activity as AppCompatGridActivity).grid
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                FragmentChatContent(
                    viewModel = viewModel,
                    networkViewModel = networkViewModel,
                    onNewChatClick = {
                        startActivity(Intent(requireContext(), ColigoChatCreationActivity::class.java))
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A new client is built on every resume, so nothing subscribed to a previous client
        // carries over.
        val client = ChatRoomGroupedClient()
        client.subscribe(insertCallback)
        client.subscribe(updateCallback)
        client.subscribe(deleteCallback)
        client.subscribe(itemsUpdateCallback)
        chatRoomGroupedClient = client
        // Registering fills the client from the rooms already loaded.
        ChatRoomProvider.INSTANCE.register(client)
        // The client is registered before the chat listener is added and the first refresh runs,
        // so a refresh already reads from the client.
        grid.chatManager.subscribe(chatListener)
        // One immediate refresh makes the list current even if no change arrives while resumed.
        refreshChats()
    }

    override fun onPause() {
        super.onPause()
        // Teardown mirrors onResume: the listener comes off, the four callbacks come off, and then
        // the client is unregistered and cleared.
        grid.chatManager.unsubscribe(chatListener)
        chatRoomGroupedClient?.let {
            it.unsubscribe(insertCallback)
            it.unsubscribe(updateCallback)
            it.unsubscribe(deleteCallback)
            it.unsubscribe(itemsUpdateCallback)
            ChatRoomProvider.INSTANCE.unregister(it)
        }
        chatRoomGroupedClient = null
    }

    /**
     * Grid calls back on its own threads; the list is handed to the view model on the UI thread.
     */
    private fun refreshChats() {
        // activity is null once the fragment is detached, so a late callback from the grid is
        // dropped instead of posted.
        activity?.runOnUiThread {
            Log.i(TAG, "refreshChats")
            viewModel.setData(chatRoomGroupedClient?.get() ?: ChatRoomProvider.INSTANCE.get())
        }
    }
}

