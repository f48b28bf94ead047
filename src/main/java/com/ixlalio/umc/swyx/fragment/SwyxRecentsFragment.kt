/*
 * Shows the recent-calls screen as Compose content inside a fragment layout and keeps it in step
 * with view models shared across the host activity. Each resume marks the recents tab, refetches
 * the call list when online with a known connector type, and reloads and reapplies the source
 * filters. Pausing saves those filters, and stopping halts playback. A network-status collector
 * refetches the list and copies presence data when the connection returns. Tapping a voice message
 * plays a cached WAV named after the call ID, or downloads it through the REST connector, writes
 * that file and then plays it.
 */
package com.ixlalio.umc.swyx.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.SwyxRecentsFragmentContent
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkViewModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The layout must contain a view with id compose_view, because onViewCreated looks it up by that
 * id.
 */
class SwyxRecentsFragment : Fragment(R.layout.fragment_compose_view) {
    /**
     * Each view model comes from activityViewModels, so it is shared with other fragments of the
     * host activity and outlives this fragment's view.
     */
    private val viewModel: SwyxRecentsViewModel by activityViewModels()
    private val contactListViewModel: SwyxContactListViewModel by activityViewModels()
    private val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()
    private val networkViewModel: NetworkViewModel by activityViewModels()
    /**
     * Starting at true means a first emission of true is not treated as a reconnect; only a change
     * from false to true triggers the refetch in the collector.
     */
    private var lastNetworkState = true
    private val mediaViewModel: MediaPlayerViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)

        composeView.setContent {
            // remember keeps one lambda across recompositions, so the content does not receive a
            // new callback each time; the Long ID is narrowed to Int for the download.
            val onItemVoiceMessageEvent = remember {
                { item: Long -> downloadAudio(item.toInt(), requireContext()) }
            }

            SwyxRecentsFragmentContent(
                mediaViewModel = mediaViewModel,
                networkViewModel = networkViewModel,
                navHostController = findNavController(),
                viewModel = viewModel,
                onItemVoiceMessageEvent = onItemVoiceMessageEvent
            )
        }

        // The collector runs in the view's lifecycle scope, so it stops when the view is
        // destroyed.
        observeNetworkStateFlow()
    }

    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).showBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        Log.d("SwyxRecentsScreen", "onResume")
        bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.RECENTS)
        // The fetch is skipped when offline or when the connector type is UNKNOWN, but
        // reloadSources and filterRecents still run on every resume.
        if (networkViewModel.networkStatus.value && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
            viewModel.fetchRecentCallList(contactListViewModel._employeeContacts, contactListViewModel._localContacts, contactListViewModel._companyContacts)
        }
        viewModel.reloadSources()
        viewModel.filterRecents()
    }

    override fun onPause() {
        super.onPause()
        viewModel.saveSourceFilters()
    }

    override fun onStop() {
        super.onStop()
        // mediaViewModel is activity-scoped, so without this call audio would keep playing after
        // the screen is left.
        mediaViewModel.stop()
    }

    // Reloads the recents once the network comes back after being offline
    private fun observeNetworkStateFlow() {
        viewLifecycleOwner.lifecycleScope.launch {
            networkViewModel.networkStatus.collect { isConnected ->
                if (isConnected && !lastNetworkState && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
                    viewModel.fetchRecentCallList(contactListViewModel._employeeContacts, contactListViewModel._localContacts, contactListViewModel._companyContacts)
                    // Clearing first replaces the list with the contact view model's presence
                    // entries instead of appending duplicates.
                    viewModel.presenceList.clear()
                    viewModel.presenceList.addAll( contactListViewModel.presenceList)
                }
                // Updated on every emission, including those that trigger no refetch.
                lastNetworkState = isConnected
            }
        }
    }

    private fun downloadAudio(callID: Int, context: Context) {
        // File checks and reads run on Dispatchers.Default, in the fragment's lifecycle scope
        // rather than the view's.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // Cache lookup by call ID. For call 42 this checks "42" with extension "wav", and
                // a download is written as "42.wav".
                if (FileUtils.fileExists(context, "$callID", "wav")) {
                    val audioUri = Uri.fromFile(
                        FileUtils.getFileById(
                            context,
                            "$callID",
                            "wav"
                        )
                    )
                    mediaViewModel.loadAudioFromUrl(audioUri.toString())
                } else {
                    val sessionManager = SessionManager(App.appContext)
                    // A missing token or connector ends the coroutine quietly, and nothing is
                    // played.
                    val token = sessionManager.getAccessToken() ?: return@launch
                    val restConnector = SwyxLoginManager.restConnector ?: return@launch
                    val call = restConnector.downloadVoiceMessage(token, callID)
                    // enqueue sends the request asynchronously. Retrofit on Android delivers
                    // callbacks on the main thread, so the body is read in a new Default
                    // coroutine.
                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            lifecycleScope.launch(Dispatchers.Default) {
                                // use closes the stream after the whole body is read into memory.
                                // A null body passes null bytes to createFile.
                                val stream = response.body()?.byteStream()
                                Log.i(tag, "Stream is ava ${stream != null}")
                                val file = FileUtils.createFile(
                                    context,
                                    "$callID.wav",
                                    stream?.use { it.readBytes() }
                                )
                                // Playback starts only when createFile returned a file.
                                if (file != null) {
                                    mediaViewModel.loadAudioFromUrl(Uri.fromFile(file).toString())
                                }
                            }
                        }

                        // Failures are only logged, and no audio is loaded.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            Log.i(tag, "onFailure")
                            Log.e(tag, t.message.toString())
                        }
                    })
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(tag, "Voicemail download error: ${e.message}", e)
            }
        }
    }
}
