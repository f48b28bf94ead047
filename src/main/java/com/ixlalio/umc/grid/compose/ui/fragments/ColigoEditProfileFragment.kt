/*
 * Runs the edit-profile screen. It links the host activity's Grid managers to listeners, shows the
 * Compose content, and turns picked or captured images into avatar uploads on the shared view
 * model. onCreate subscribes the connection, profile and avatar listeners, then asks for the
 * profile. When the profile arrives, its callback copies the job title, phone and email into the
 * view model. After an avatar upload or deletion the profile is requested again, so the view model
 * refreshes through that same callback, and onDestroy unsubscribes the three listeners.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.avatar.AvatarUpdateListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.SettingsState
import com.ixlalio.umc.camera.CameraCaptureContract
import com.ixlalio.umc.camera.CameraCaptureMode
import com.ixlalio.umc.camera.CameraCaptureRequest
import com.ixlalio.umc.camera.CameraLens
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.screens.profile.EditProfileContentFragment
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.photo_picker.asTempFile
import com.ixlalio.umc.photo_picker.correctImageOrientation
import com.ixlalio.umc.utils.common.Logger
import java.io.IOException
import kotlinx.coroutines.launch

class ColigoEditProfileFragment : Fragment(R.layout.fragment_edit_profile_coligo) {

    /**
     * Scoped to the activity, so this state is shared with other fragments of the same activity
     * and outlives this fragment.
     */
    private val profileViewModel: MyProfileViewModel by activityViewModels()
    /**
     * Filled in onCreate from the host activity. When it is null, every subscribe, unsubscribe and
     * profile request in this class is skipped.
     */
    private var grid: Grid? = null
    /**
     * Both launchers are registered in onCreate. Calling openPhotoPicker or openCamera before
     * onCreate would touch an uninitialized lateinit property.
     */
    private lateinit var pickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var cameraCaptureLauncher: ActivityResultLauncher<CameraCaptureRequest>
    companion object { private val TAG: String = ColigoEditProfileFragment::class.java.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not a ColigoMainActivity.
        grid = (activity as ColigoMainActivity).grid
        grid?.let {
            it.connectionManager.subscribe(authListener)
            it.profileManager.subscribe(profileUpdateListener)
            it.avatarManager.subscribe(avatarUpdateListener)
            // Called after the listeners subscribe, so the reply reaches
            // profileUpdateListener.onProfileReceived.
            it.profileManager.getProfile()
        }

        pickMediaLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // The copy runs in lifecycleScope, so it is cancelled if the fragment is destroyed
                // first.
                lifecycleScope.launch {
                    try {
                        val inputFile = uri.asTempFile(requireContext())
                        // The orientation-corrected copy is what gets uploaded, not the raw temp
                        // file.
                        val orientationCorrectFile = inputFile.correctImageOrientation(requireContext())
                        profileViewModel.uploadAvatar(orientationCorrectFile)
                        profileViewModel.showChangeImageFragment = false
                    } catch (e: IOException) {
                        // On an IOException nothing is uploaded and showChangeImageFragment keeps
                        // its value.
                        Log.e(TAG, "File copy failed", e)
                    }
                }
            }
        }

        cameraCaptureLauncher = registerForActivityResult(CameraCaptureContract()) { result ->
            if (result != null) {
                profileViewModel.uploadAvatar(result)
                profileViewModel.showChangeImageFragment = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same listener instances that onCreate subscribed.
        grid?.let {
            it.connectionManager.unsubscribe(authListener)
            it.profileManager.unsubscribe(profileUpdateListener)
            it.avatarManager.unsubscribe(avatarUpdateListener)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Refreshes the temp lists before the Compose content first reads them.
        profileViewModel.updateTempLists()
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            EditProfileContentFragment(
                viewModel = profileViewModel,
                navController = findNavController(),
                fragment = this@ColigoEditProfileFragment
            )
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, including when returning from the picker or camera.
        profileViewModel.setEditMode(true)
    }

    fun openCamera() {
        cameraCaptureLauncher.launch(
            CameraCaptureRequest(mode = CameraCaptureMode.PHOTO, defaultLens = CameraLens.FRONT)
        )
    }

    fun openPhotoPicker() {
        pickMediaLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    private fun setProfile() {
        // A null grid or null settings passes null to updateJobTitle.
        val userSettings: SettingsState? = grid?.connectionManager?.userSettings
        profileViewModel.updateJobTitle(userSettings?.getValue(RosterUser.JOB_TITLE))
    }

    /**
     * Works even when the profile is null. The phone and email fields are set to null and the
     * lists are not updated, but the temp lists are still reset from the current lists.
     */
    private fun getNumbersAndEmails(profile: Profile?) {
        profileViewModel.profileInstance = profile
        profileViewModel.phone = profile?.phone
        profileViewModel.email = profile?.email

        profile?.email?.let { profileViewModel.updateEmails(it) }
        profile?.phone?.let { profileViewModel.updatePhoneNumbers(it) }

        // The temp lists are copied after updateEmails and updatePhoneNumbers, so they match the
        // freshly updated lists.
        profileViewModel.tempEmailList.clear()
        profileViewModel.tempEmailList.addAll(profileViewModel.emailList)

        profileViewModel.tempPhoneNumberList.clear()
        profileViewModel.tempPhoneNumberList.addAll(profileViewModel.phoneNumberList)
    }

    private val profileUpdateListener = object : ProfileUpdateListener {
        // The only callback here with an effect; the other profile callbacks just log.
        override fun onProfileReceived(profile: Profile?) {
            setProfile()
            getNumbersAndEmails(profile)
            Log.i(TAG, "onProfileReceived")
        }
        override fun onProfileSet() { Log.i(TAG, "onProfileSet") }
        override fun onProfileReceiveError(gridError: GridError?) { Log.i(TAG, "onProfileReceiveError") }
        override fun onProfileSetError(gridError: GridError?) { Log.i(TAG, "onProfileSetError") }
        override fun onProfileConnected() { Log.i(TAG, "onProfileConnected") }
        override fun onProfileDisconnected() { Log.i(TAG, "onProfileDisconnected") }
    }

    private val authListener = object : AuthListener {
        override fun onConnected() { Log.i(TAG, "onConnected") }
        override fun onConnecting() { Log.i(TAG, "onConnecting") }
        override fun onDisconnected() { Log.i(TAG, "onDisconnected") }
        override  fun onError(error: GridError?) { Log.i(TAG, "onError") }
    }

    /**
     * Upload and deletion request the profile again, so onProfileReceived refreshes the view
     * model; download and error only log.
     */
    private var avatarUpdateListener: AvatarUpdateListener = object : AvatarUpdateListener {
        override fun onAvatarDownloaded() { Logger.i("onAvatarDownloaded") }
        override fun onAvatarUploaded() {
            grid?.profileManager?.getProfile()
            Logger.i("onAvatarUploaded")
        }
        override fun onAvatarDeleted() {
            grid?.profileManager?.getProfile()
            Logger.i("onAvatarDeleted")
        }
        override fun onError() { Logger.i("AvatarOnError") }
    }
}
