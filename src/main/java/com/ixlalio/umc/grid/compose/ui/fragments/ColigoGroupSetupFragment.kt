/*
 * Drives the Compose screen where the user finishes setting up a new group chat inside
 * ColigoChatCreationActivity. When the view is created, it takes the activity's Grid, reads member
 * ids from the navigation arguments, matches them to roster users in a coroutine and passes them
 * to SetupChatViewModel. The screen's back action navigates up. Its create action asks the chat
 * manager for a private group chat using the view model's member ids and name, then opens the
 * messages screen for the new chat or shows the error as a toast.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.chatroom.CHAT_TYPE
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.repository.SwyxContactsRepository
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatCreationActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.screens.chat.FragmentSetupChatContent
import com.ixlalio.umc.grid.compose.viewmodel.SetupChatViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ColigoGroupSetupFragment : Fragment(R.layout.fragment_compose_view) {
    companion object {
        val TAG = ColigoGroupSetupFragment::class.simpleName
    }

    private val viewModel: SetupChatViewModel by viewModels()
    private lateinit var grid: Grid

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if another activity hosts this fragment, and grid must be assigned here
        // before either helper below reads it.
        val activity = activity as ColigoChatCreationActivity
        grid = activity.grid
        val members = arguments?.let { ColigoGroupSetupFragmentArgs.fromBundle(it).users }

        // Without arguments, members is null and the view model never receives a member list.
        members?.let { prepareListOfMembers(it) }
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            FragmentSetupChatContent(
                { findNavController().navigateUp() },
                { createGroupChat() })
        }
    }

    private fun createGroupChat() {
        grid.chatManager.createGroupChat(
            CHAT_TYPE.PRIVATE,
            viewModel.getMembersIds(),
            viewModel.getChatName(),
            object : CreateRoomChatCallback {
                override fun onChatCreate(chatId: String?) {
                    activity?.let {
                        // A null id ends the callback silently, so the user stays on the setup
                        // screen with no message.
                        if (chatId == null)
                            return

                        val intent = Intent(it, ColigoMessagesActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("chat_id", chatId)
                        intent.putExtras(bundle)
                        it.startActivity(intent)
                        // Finishing the creation activity means going back from the messages
                        // screen does not return to setup.
                        it.finish()
                    }
                }

                override fun onChatCreatedError(error: GridError?) {
                    activity?.let {
                        // The toast is posted to the main thread, whichever thread delivers the
                        // error.
                        it.runOnUiThread {
                            Toast.makeText(it, error?.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    private fun prepareListOfMembers(members: Array<String>) {
        lifecycleScope.launch {
            // Stops early when the fragment is no longer attached to an activity.
            activity ?: return@launch

            val rosterUsers = grid.rosterManager.roster.users
            val contactList = withContext(Dispatchers.IO) {
                val db = SwyxAppDatabase.getInstance(App.appContext)

                val contactsRepository = SwyxContactsRepository(db)
                val chatIds = contactsRepository.getCachedEmployeeChatIds()
                // The database work runs on the IO dispatcher and keeps only roster users whose id
                // is among the cached employee chat ids.
                rosterUsers.filter { chatIds.contains(it.id) }
            }

            val memberUsers = arrayListOf<PersistableModel>()

            // The result follows the order of the members array. For example, members ["a","b"]
            // with contacts ordered b, a gives [a, b]. Ids with no matching contact are dropped.
            members.forEach {
                contactList.forEach { user ->
                    if (user.getFieldValue(RosterUser.ID) == it) {
                        memberUsers.add(user)
                    }
                }
            }

            // This runs back on the main dispatcher once withContext returns.
            viewModel.setMembers(memberUsers)
        }
    }

}
