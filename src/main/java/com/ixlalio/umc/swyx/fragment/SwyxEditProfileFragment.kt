/*
 * Shows the edit-profile screen by filling the layout's Compose view with
 * SwyxEditProfileContentFragment. That content gets the shared view model, the nav controller and
 * this fragment, so it can call openCamera or openPhotoPicker. Both launchers are registered in
 * onCreate. Their results go to viewModel.uploadAvatar and then clear showChangeImageFragment.
 * onStart hides the activity's bottom navigation and puts the view model into edit mode.
 */
package com.ixlalio.umc.swyx.fragment

import android.net.Uri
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
import com.ixlalio.umc.camera.CameraCaptureContract
import com.ixlalio.umc.camera.CameraCaptureMode
import com.ixlalio.umc.camera.CameraCaptureRequest
import com.ixlalio.umc.camera.CameraLens
import com.ixlalio.umc.photo_picker.asTempFile
import com.ixlalio.umc.photo_picker.correctImageOrientation
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.SwyxEditProfileContentFragment
import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

class SwyxEditProfileFragment: Fragment(R.layout.fragment_compose_view){
    companion object{
        private val TAG: String = SwyxEditProfileFragment::class.java.simpleName
    }

    /**
     * Scoped to the activity, so profile state and edit flags are shared with other fragments of
     * the same activity rather than reset with this fragment.
     */
    private val viewModel: SwyxProfileViewModel by activityViewModels()
    private lateinit var pickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var cameraCaptureLauncher: ActivityResultLauncher<CameraCaptureRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launchers are registered here because registerForActivityResult must run before the
        // fragment is started; openCamera and openPhotoPicker only launch them.
        pickMediaLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so the work is cancelled if the fragment is
                    // destroyed; an IOException from copying or orienting is logged, and the
                    // upload and flag change are skipped.
                    try {

                        val tempFile = uri.asTempFile(requireContext())
                        val orientedFile = tempFile.correctImageOrientation(requireContext())
                        viewModel.uploadAvatar(orientedFile)
                        viewModel.showChangeImageFragment = false
                    } catch (e: IOException) {
                        Log.e(TAG, "File copy failed", e)
                    }
                }
            }
        }

        // Register camera capture launcher
        cameraCaptureLauncher = registerForActivityResult(CameraCaptureContract()) { file ->
            file?.let {
                // A null result changes nothing; otherwise the file is uploaded directly, without
                // the copy and orientation steps the picker path uses.
                viewModel.uploadAvatar(file)
                viewModel.showChangeImageFragment = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment itself is passed to the content so its UI can trigger the camera or photo
        // picker.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val navController = findNavController()
            SwyxEditProfileContentFragment(viewModel, navController, this)
        }
    }

    /**
     * Requests photo mode with the front lens preselected; the result arrives in the callback
     * registered in onCreate.
     */
    fun openCamera() {
        cameraCaptureLauncher.launch(
            CameraCaptureRequest(
                mode = CameraCaptureMode.PHOTO,
                defaultLens = CameraLens.FRONT
            )
        )
    }

    fun openPhotoPicker() {
        // ImageOnly limits the system picker to images.
        pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Runs on every start, including the return from the camera or picker; the cast requires the
     * host to be SwyxMainActivity and throws otherwise.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
        viewModel.isEditMode = true
    }
}
