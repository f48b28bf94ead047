/*
 * Shows one contact's details in a Compose screen and keeps its presence data current while the
 * fragment is started. onViewCreated reads the navigation arguments into the fragment-scoped
 * details view model, which the Compose content observes. It also starts collecting the user
 * profile for the lifetime of the view. onStart begins a 5-second presence poll, and onStop tears
 * it down, so only one scheduler exists per started period. Screen callbacks lead to
 * downloadAudio, which stages a call recording in the cache directory for the shared media player,
 * and to createDirectChat, which opens a messages activity for the chat the grid chat manager
 * creates.
 */
package com.ixlalio.umc.swyx.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.chatroom.CHAT_TYPE
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.swyx.SwyxCallHistoryManager
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.fragment.SwyxContactFragment.Companion.TAG
import com.ixlalio.umc.swyx.model.SwyxPresenceOption
import com.ixlalio.umc.swyx.screens.SwyxContactDetailsContent
import com.ixlalio.umc.swyx.utils.PresenceHelper
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkViewModel
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody

class SwyxContactDetailsFragment : Fragment(R.layout.fragment_contact_details_coligo) {


    /**
     * Scoped to this fragment, so its state starts fresh for each details screen; the
     * activity-scoped view models below are shared with other fragments of the same activity.
     */
    val contactDetailsViewModel: SwyxContactDetailsViewModel by viewModels()

    private val contactListViewModel: SwyxContactListViewModel by activityViewModels()
    private val callerIDViewModel: SwyxCallerIDViewModel by activityViewModels()
    private val favoriteViewModel: SwyxFavoriteViewModel by activityViewModels()
    /**
     * Non-null only between scheduleProfileUpdate in onStart and shutdownProfileUpdateScheduler in
     * onStop.
     */
    private var scheduledExecutor: ScheduledExecutorService? = null
    private var scheduledTask: ScheduledFuture<*>? = null

    val profileViewModel: SwyxProfileViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()
    private val mediaViewModel: MediaPlayerViewModel by activityViewModels()
    var user: SwyxProfileDTO? = null

    companion object {
        /**
         * Compared against the contactType navigation argument in getOtherUsersProfile; a missing
         * argument reads as 0, which matches none of these.
         */
        const val CONTACT_TYPE_EMPLOYEE: Int = 1
        const val CONTACT_TYPE_COMPANY: Int = 2
        const val CONTACT_TYPE_PHONEBOOK: Int = 3
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the temporary caller ID before the Compose content is built, so the screen can use
        // the loaded value.
        callerIDViewModel.loadTempCallerID()
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                val navController = findNavController()
                SwyxContactDetailsContent(
                    favoriteViewModel = favoriteViewModel,
                    networkViewModel = networkViewModel,
                    callerIDViewModel = callerIDViewModel,
                    navController = navController,
                    mediaViewModel = mediaViewModel,
                    downloadAudio = {
                        downloadAudio(it.toInt(), requireContext())
                    },  onMessageClick = { chatUserId ->
                        if (isAdded) {
                            createDirectChat(chatUserId)
                        }
                    }, )
            }
        }
        // Both calls run after setContent; the screen fills in as they write observable view model
        // state.
        getUserProfile()
        getOtherUsersProfile(findNavController())
    }

    override fun onStart() {
        super.onStart()
        // The cast throws unless the host is a SwyxMainActivity, which onStart relies on for
        // hiding bottom navigation.
        val activity = activity as SwyxMainActivity
        // Favourites are fetched only when the network is up and a connector type is known;
        // otherwise the reasons are logged and nothing is fetched.
        if (networkViewModel.networkStatus.value && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
            Log.d(TAG, "Fetch contacts data")
            favoriteViewModel.fetchFavourites()
        } else {
            Log.d(TAG, "Network state ${networkViewModel.networkStatus.value}, connection state ${(SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN)}")
            Log.d(TAG, "Not connected yet")
        }
        activity.hideBottomNavigation()
        // Paired with shutdownProfileUpdateScheduler in onStop, so each visible period gets its
        // own single-thread scheduler.
        scheduleProfileUpdate()

    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // Rechecked on every resume, so a permission granted in system settings shows up on
            // return.
            contactDetailsViewModel.isPermissionGranted.value = Permission.checkContactsPermission(it.baseContext)
        }
        context?.let {
            contactDetailsViewModel.refreshDisplayName(it)
        }
        context?.let {
            contactDetailsViewModel.fetchRecentCallList(it)
        }
    }

    override fun onStop() {
        super.onStop()
        shutdownProfileUpdateScheduler()
        // Stops any recording playback when the screen is no longer visible.
        mediaViewModel.stop()
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the caller ID key loaded in onViewCreated once the fragment leaves its activity.
        callerIDViewModel.setTempCallerIDKey("")
    }

    private fun createDirectChat(chatUserId: String) {
        val mainActivity = activity as SwyxMainActivity
        mainActivity.grid.chatManager?.createChat(CHAT_TYPE.DIRECT, chatUserId, object :
            CreateRoomChatCallback {
            override fun onChatCreate(chatId: String?) {
                // The callback may arrive after the fragment has left its activity, so the
                // activity is read again and the result is dropped when it is null.
                val activity = activity
                if (activity != null) {
                    // A null chat id counts as failure and shows a generic toast instead of
                    // opening the chat.
                    if (chatId != null) {
                        val intent = Intent(activity, ColigoMessagesActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("chat_id", chatId)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else {
                        activity.runOnUiThread { Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show() }
                    }
                }
            }

            override fun onChatCreatedError(error: GridError?) {
                val activity = activity
                if (activity != null) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, error?.getErrorMessage(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun getOtherUsersProfile(navController: NavController) {
        // All values come from the arguments of the current back stack entry, which is this
        // destination when called from onViewCreated.
        contactDetailsViewModel.userId = navController.currentBackStackEntry?.arguments?.getString("userId")
        contactDetailsViewModel.chatUserId.value = navController.currentBackStackEntry?.arguments?.getString("chatUserId").toString()
        contactDetailsViewModel.displayName.value = navController.currentBackStackEntry?.arguments?.getString("displayName").toString()
        contactDetailsViewModel.avatar.value = navController.currentBackStackEntry?.arguments?.getString("avatar").toString()
        contactDetailsViewModel.companyName.value = navController.currentBackStackEntry?.arguments?.getString("companyName").toString()
        contactDetailsViewModel.localPhoneNumbers = navController.currentBackStackEntry?.arguments?.getString("phoneNumbers")
        contactDetailsViewModel.updateExtension(navController.currentBackStackEntry?.arguments?.getString("extension"))
        contactDetailsViewModel.emails = navController.currentBackStackEntry?.arguments?.getString("emails")
        // Bundle.getBoolean yields false for an absent key, so these flags are null only when
        // there is no back stack entry or no arguments.
        contactDetailsViewModel.isPhonebookContact = navController.currentBackStackEntry?.arguments?.getBoolean("isPhonebookContact")
        contactDetailsViewModel.isLocalContact = navController.currentBackStackEntry?.arguments?.getBoolean("isLocalContact", false) ?: false
        contactDetailsViewModel.isRosterUser = navController.currentBackStackEntry?.arguments?.getBoolean("isRosterUser")
        contactDetailsViewModel.isFavourite = navController.currentBackStackEntry?.arguments?.getBoolean("isFavourite")
        contactDetailsViewModel.remoteId = navController.currentBackStackEntry?.arguments?.getString("remoteId")
        contactDetailsViewModel.fromContacts = navController.currentBackStackEntry?.arguments?.getBoolean("fromContacts")
        contactDetailsViewModel.displayRecents.postValue(navController.currentBackStackEntry?.arguments?.getBoolean("showRecents"))
        contactDetailsViewModel.isUnknown = navController.currentBackStackEntry?.arguments?.getBoolean("isUnknown")
        contactDetailsViewModel.contactType = navController.currentBackStackEntry?.arguments?.getInt("contactType") ?: 0
        contactDetailsViewModel.localContactId = navController.currentBackStackEntry?.arguments?.getLong("localContactId") ?: 0
        // Overwrites the companyName set above, so the final value is the argument or an empty
        // string when it is absent.
        contactDetailsViewModel.companyName.value = navController.currentBackStackEntry?.arguments?.getString("companyName") ?: ""

        if (contactDetailsViewModel.contactType == CONTACT_TYPE_EMPLOYEE) {
            // For example, contactType 1 with userId "42" looks up employee 42 in the shared
            // contact list.
            contactDetailsViewModel.userId?.toLong()?.let {
                contactDetailsViewModel.employee = contactListViewModel.findEmployeeContact(it)
            }
        }
        if (contactDetailsViewModel.contactType == CONTACT_TYPE_COMPANY) {
            contactDetailsViewModel.isCompanyContact = true
        }
        // Local and unknown contacts take phone numbers and emails from the argument strings.
        // Other contacts that are not roster users pass the phone string to updateEmployeeData,
        // and roster users get neither.
        if (contactDetailsViewModel.isLocalContact || contactDetailsViewModel.isUnknown == true) {
            contactDetailsViewModel.updateLocalPhoneNumbers(contactDetailsViewModel.localPhoneNumbers)
            contactDetailsViewModel.updateLocalContactEmails(contactDetailsViewModel.emails)

        } else if (contactDetailsViewModel.isRosterUser != true) {
            contactDetailsViewModel.updateEmployeeData(contactDetailsViewModel.localPhoneNumbers)

        }
        if (contactDetailsViewModel.contactType == CONTACT_TYPE_EMPLOYEE) {
            // For employees the job title is the status text of the user's custom presence, or
            // null when there is none.
            var jobTitle : String? = null
            contactDetailsViewModel.userId?.let { userIdStr ->
                PresenceHelper.findCustomPresenceForUser(userIdStr.toLong(), contactListViewModel.presenceList)
                    ?.let { presence ->
                        jobTitle = presence.presenceState?.statusText
                    }
            }
            contactDetailsViewModel.jobTitle = jobTitle

        }

        updateContactDetails()

        // A snapshot copy: later changes to the shared presence list reach the details view model
        // only through updateContactDetails.
        contactDetailsViewModel.presenceList.clear()
        contactDetailsViewModel.presenceList.addAll(contactListViewModel.presenceList)
        // Loads the recent calls for this contact; onResume loads them again on every resume.
        context?.let {
            contactDetailsViewModel.fetchRecentCallList(it)
        }
    }

    private fun getUserProfile() {
        // Tied to the view lifecycle, so collection stops when the view is destroyed; failures are
        // only logged.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val profileFlow = SwyxUserProfileManager.getUserProfile(context = App.appContext)
                profileFlow.collect(UserProfileCollector(this@SwyxContactDetailsFragment))
            } catch (e: Exception) {
                Log.e(TAG, "User profile not fetched due to: ${e.message}")
            }
        }
    }

    private fun scheduleProfileUpdate() {
        // A new single-thread pool is created on each onStart because shutdown in onStop leaves
        // the old one unusable.
        scheduledExecutor = Executors.newScheduledThreadPool(1)

        // The first run is immediate, then every 5 seconds. The work runs on the executor thread,
        // so the view model update is posted to the UI thread.
        scheduledTask = scheduledExecutor?.scheduleAtFixedRate({
            // Exceptions are caught here because an exception escaping a fixed-rate task stops all
            // its later runs.
            try {
                // Skipped while offline, before a connector is known, or while the app is in the
                // background; the schedule itself keeps running.
                if (networkViewModel.networkStatus.value && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN && App.isAppInForeground) {
                    activity?.runOnUiThread { updateContactDetails() }
                }
            } catch (e: Exception) {
                Log.e(tag, "Error:" + e.message)
            }
        }, 0, 5, TimeUnit.SECONDS)
    }

    private fun updateContactDetails() {
        // Only numeric user ids have presence entries, so other contacts keep their presence
        // fields unchanged.
        if (contactDetailsViewModel.userId?.toLongOrNull() != null ) {
            contactDetailsViewModel.presenceList.clear()
            contactDetailsViewModel.presenceList.addAll(contactListViewModel.presenceList)
            contactDetailsViewModel.userId?.toLong()?.let { userId ->
                val textAvatar: SwyxPresenceOption = PresenceHelper.findPresenceForUser(userId, contactListViewModel.presenceList)
                contactDetailsViewModel.presenceAvatarOption.value = textAvatar
                contactDetailsViewModel.presenceTextAvatar.value = textAvatar.displayNameResource

                contactDetailsViewModel.blfOption.value = PresenceHelper.findBLFForUser(userId, contactListViewModel.presenceList)

                var jobTitle : String? = null
                PresenceHelper.findCustomPresenceForUser(userId, contactListViewModel.presenceList)
                    ?.let { presence ->
                        jobTitle = presence.presenceState?.statusText
                    }
                // Reset to null when the user no longer has a custom presence, so a stale status
                // text does not remain.
                contactDetailsViewModel.jobTitle = jobTitle
            }
        }
    }

    private fun downloadAudio(callID: Int, context: Context) {
        // Uses the fragment's lifecycle scope rather than the view's, and runs the network call
        // and file copy off the main thread.
        lifecycleScope.launch(Dispatchers.Default) {

            try {
                val response = SwyxCallHistoryManager.getCallRecording(recordingId = callID)
                if (response.succeeded) {
                    // Wraps the recording bytes as an audio/ogg body so they can be read back as a
                    // stream.
                    val body = response.body!!.toResponseBody("audio/ogg; codecs=vorbis".toMediaTypeOrNull())
                    // The file copy is skipped if the fragment has left its activity, since the
                    // cache path and UI thread come from it.
                    if (isAdded) {
                        try {
                            val byteStream: InputStream = body.byteStream()
                            // The same cache file name is used for every download, so each
                            // download overwrites the previous one.
                            val tempFile = File(context.cacheDir, "tempaudio.opus")
                            val outputStream = FileOutputStream(tempFile)
                            try {
                                // The copy uses 8192-byte chunks until read returns -1 at end of
                                // stream. The finally block closes both streams even if a write
                                // fails.
                                val buffer = ByteArray(8192)
                                var bytesRead: Int
                                while (byteStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                }
                            } finally {
                                outputStream.close()
                                byteStream.close()
                            }
                            val fis = FileInputStream(tempFile)
                            // This catch covers only failing to post the work, for example
                            // requireActivity throwing when detached; in that case the stream and
                            // file are released here.
                            try {
                                requireActivity().runOnUiThread {
                                    mediaViewModel.prepare(fis)
                                    // The player has taken its own copy of the descriptor
                                    fis.close()
                                    tempFile.delete()
                                }
                            } catch (e: Exception) {
                                fis.close()
                                tempFile.delete()
                                Log.d(TAG, "Error: ${e.message}", e)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.d(TAG, "Error: ${e.message}", e)
                        }
                    }
                    Log.d(TAG, "Error received ")
                    Log.d(TAG, "Body received ")
                } else {

                    Log.d(TAG, "Error received ${response.error.errorMessage}")
                    // A failed response hands its error to the login manager, which decides on
                    // relogin using the current network state.
                    SwyxLoginManager.handleReloginWhenTokenExpire(
                        response.error,
                        networkViewModel.networkStatus.value ?: false,
                        context = requireContext()
                    )
                }
            } catch (throwable: Exception) {
                Log.d(TAG, "Error: ", throwable)
            }
        }
    }

    private fun shutdownProfileUpdateScheduler() {
        // cancel(true) interrupts a run already in progress; the fields are nulled so the next
        // onStart starts from a clean state.
        scheduledTask?.cancel(true)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        scheduledTask = null
    }
}
