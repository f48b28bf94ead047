/*
 * Exposes the tracker's connectivity to the UI as two state flows: a raw flow, and a debounced
 * flow derived from it. Calls to subscribe or unsubscribe a listener are passed straight to the
 * tracker.
 */
package network

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

class NetworkViewModel(application: Application) : AndroidViewModel(application) {

    private val networkStatusTracker = NetworkStatusTracker.getInstance(application)

    /**
     * Collection starts when the view model is created. The flow holds true until the tracker
     * emits, so the UI first assumes a connection.
     */
    val networkStatus: StateFlow<Boolean> = networkStatusTracker.networkStatus
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // Reports a connection at once, but a disconnection only after it has lasted 2 seconds
    @OptIn(ExperimentalCoroutinesApi::class)
    val delayedNetworkStatus: StateFlow<Boolean> = networkStatus.transformLatest { connected ->
        if (connected) {
            emit(true)
        } else {
            // If true arrives within these 2000 ms, transformLatest cancels the wait, so a
            // 1.5-second drop never emits false.
            delay(2000)
            emit(false)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, true)

    fun isNetworkConnected(): Boolean {
        // Reads the tracker's current value directly rather than either state flow, so the
        // 2-second delay does not apply.
        return networkStatusTracker.networkStatus.value
    }

    fun subscribeNetworkChangeListener(networkChangeListener: NetworkStatusTracker.NetworkChangeListener) {
        networkStatusTracker.subscribeNetworkChangeListener(networkChangeListener)
    }

    fun unsubscribeNetworkChangeListener(networkChangeListener: NetworkStatusTracker.NetworkChangeListener) {
        networkStatusTracker.unsubscribeNetworkChangeListener(networkChangeListener)
    }
}
