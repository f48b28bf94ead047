/*
 * A view model that sends new summary text through the grid's dialox manager. On success, it runs
 * the caller's callback and then pops the navigation back stack. On error, it only logs the
 * envelope, so the screen stays open.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.base.EnvelopeCallback
import com.galvevik.vera.grid.phoenix.Envelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditShomiSummaryViewModel(app : Application) : AndroidViewModel(app) {
    private val TAG = EditShomiSummaryViewModel::class.simpleName
    val summary = mutableStateOf("")
    fun updateSummaryText(context : Context, navController : NavController, newText : String, onSuccess : () -> Unit) {
        GridProvider.INSTANCE.obtain(context).dialoxManager.updateSummary(newText, object : EnvelopeCallback() {
            override fun onSuccess(envelope : Envelope) {
                // The result is moved to the main dispatcher before the callback runs and the
                // NavController is used, because navigation must happen on the main thread.
                viewModelScope.launch(Dispatchers.Main) {
                    onSuccess()
                    navController.popBackStack()
                }
            }

            // Failure skips both onSuccess and the back-stack pop.
            override fun onError(envelope : Envelope) {
                Log.e(TAG, "error saving summary $envelope")
            }
        })
    }
}
