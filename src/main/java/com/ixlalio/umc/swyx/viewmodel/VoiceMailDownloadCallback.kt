/*
 * Retrofit callback for a voice-mail download keyed by id. A successful body is read fully into
 * memory and written as "<id>.wav" through FileUtils on a background coroutine. A 404 shows the
 * vm_not_found toast on the main thread, and other error codes only clear the flag. Both a
 * response and a failure clear the view model's downloadInProgress flag.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.voicemail.util.FileUtils
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VoiceMailDownloadCallback(
    private val viewModel: SwyxRecentsViewModel,
    private val id: Int
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                // A null body passes null as the file contents.
                FileUtils.createFile(
                    viewModel.getApplication<Application>(),
                    "$id.wav",
                    response.body()?.byteStream()?.use { it.readBytes() }
                )
            }
        } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    viewModel.getApplication<Application>(),
                    viewModel.context.getString(R.string.vm_not_found),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
        // The flag is cleared right away, before the launched write finishes, so it marks the end
        // of the network call, not of saving.
        viewModel.downloadInProgress.value = false
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.i(viewModel.tag, "onFailure")
        t.printStackTrace()
        viewModel.downloadInProgress.value = false
    }
}
