/*
 * Tracks whether the device's default network is validated, exposes that as a StateFlow, and tells
 * registered listeners when a validated network appears or the default network is lost.
 * getInstance returns one process-wide instance. subscribeNetworkListener seeds state from the
 * current active network and registers a default-network callback, and unsubscribeNetworkListener
 * removes it. Each callback method updates lastNetwork and currentNetworkCapabilities, sets the
 * flow, then notifies listeners. Notifications go out over a snapshot of the listener list, which
 * is guarded by its own lock.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NetworkStatusTracker private constructor(context: Context) {

    /**
     * onActiveNetworkLost has an empty default body, so implementers only need to override
     * onNetworkTypeChange.
     */
    interface NetworkChangeListener {
        fun onNetworkTypeChange()
        fun onActiveNetworkLost() { }
    }

    private val tag = NetworkStatusTracker::class.simpleName

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var isRegistered: Boolean = false
    private var lastNetwork: Network? = null
    /**
     * Seeded from the active network at construction, then overwritten again when
     * subscribeNetworkListener registers.
     */
    private var currentNetworkCapabilities: NetworkCapabilities? =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

    /**
     * Starts as true before any check, so collectors see the network as available until subscribe
     * or a callback sets the real value.
     */
    private val _networkStatus: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val networkStatus: StateFlow<Boolean>
        get() = _networkStatus

    private val networkChangeListeners = mutableListOf<NetworkChangeListener>()

    private val networkListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            val wasNetworkAvailable = _networkStatus.value
            val previousNetwork = lastNetwork
            // The first onAvailable after start, or after a loss that cleared lastNetwork, never
            // counts as a switch, because previousNetwork is null then.
            val isDifferentNetwork = previousNetwork != null && previousNetwork != network

            lastNetwork = network
            currentNetworkCapabilities = connectivityManager.getNetworkCapabilities(network)

            val validated = currentNetworkCapabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) == true

            Log.d(
                tag,
                "Network available: network=$network, " +
                    "previousNetwork=$previousNetwork, " +
                    "wasNetworkAvailable=$wasNetworkAvailable, " +
                    "isDifferentNetwork=$isDifferentNetwork, " +
                    "validated=$validated"
            )

            setNetworkStatus(validated)

            // Example: status was false and the new network is validated, so listeners are
            // notified. Same network, already true and validated, gives no notification. A
            // different network that is not yet validated sets the status false and notifies
            // nothing, leaving onCapabilitiesChanged to notify once validation arrives.
            if ((!wasNetworkAvailable && validated) || (isDifferentNetwork && validated)) {
                Log.d(tag, "Validated network available -> requesting recovery")
                notifyNetworkTypeChangeListeners()
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            Log.d(tag, "Network lost: network=$network, lastNetwork=$lastNetwork")
            // Lost listeners are notified before the check below, so they hear of every loss the
            // callback reports, including networks other than lastNetwork.
            notifyActiveNetworkLostListeners()

            if (lastNetwork != network) {
                Log.d(tag, "Ignoring loss of non-active network: $network")
                return
            }

            // If the system has already moved to another validated default, state switches to it
            // and listeners get a change notification instead of the flow going false.
            val activeNetwork = connectivityManager.activeNetwork
            val activeCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            val activeValidated =
                activeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ==
                    true

            if (activeValidated) {
                lastNetwork = activeNetwork
                currentNetworkCapabilities = activeCapabilities
                setNetworkStatus(true)
                Log.d(tag, "Lost network already replaced by validated network: $activeNetwork")
                notifyNetworkTypeChangeListeners()
            } else {
                lastNetwork = null
                currentNetworkCapabilities = null
                setNetworkStatus(false)
                Log.d(tag, "No validated replacement network is currently available")
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)

            // While lastNetwork is null, any network's capabilities are adopted and that network
            // becomes lastNetwork.
            if (lastNetwork != null && network != lastNetwork) {
                Log.d(tag, "Ignoring capabilities for non-active network: $network")
                return
            }

            // Read before currentNetworkCapabilities is replaced, so notification fires only on a
            // false-to-true edge and repeated validated updates do not trigger it again.
            val wasValidated = currentNetworkCapabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) == true
            val isValidated = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )

            currentNetworkCapabilities = networkCapabilities
            lastNetwork = network

            setNetworkStatus(isValidated)

            Log.d(
                tag,
                "Capabilities changed: network=$network, wasValidated=$wasValidated, isValidated=$isValidated"
            )

            if (!wasValidated && isValidated) {
                Log.d(tag, "Network became validated -> requesting recovery")
                notifyNetworkTypeChangeListeners()
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: NetworkStatusTracker? = null

        fun getInstance(context: Context): NetworkStatusTracker {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to the
                // caller's context.
                val instance = INSTANCE ?: NetworkStatusTracker(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }

    private fun setNetworkStatus(isNetworkAvailable: Boolean) {
        _networkStatus.value = isNetworkAvailable
    }

    /**
     * Requires both INTERNET and VALIDATED, whereas the callbacks look at VALIDATED only.
     */
    private fun networkHasInternetAccess(): Boolean {
        return if (currentNetworkCapabilities != null) {
            currentNetworkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                currentNetworkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } else {
            Log.d(tag, "Network capabilities is null")
            false
        }
    }

    private fun isNetworkAvailable(): Boolean {
        return _networkStatus.value
    }

    /**
     * isRegistered makes repeated calls no-ops, but the flag itself is read and written without
     * synchronization.
     */
    fun subscribeNetworkListener() {
        if (isRegistered) {
            return
        }

        Log.d(tag, "Subscribe network listener")

        try {
            lastNetwork = connectivityManager.activeNetwork
            currentNetworkCapabilities = connectivityManager.getNetworkCapabilities(lastNetwork)

            // Uses the same INTERNET plus VALIDATED test as networkHasInternetAccess. With no
            // active network the capabilities are null and the status becomes false.
            setNetworkStatus(
                currentNetworkCapabilities != null &&
                    currentNetworkCapabilities!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    currentNetworkCapabilities!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            )

            connectivityManager.registerDefaultNetworkCallback(networkListener)
            isRegistered = true
        } catch (e: Exception) {
            Log.e(tag, "Failed to register: ${e.message}")
            isRegistered = false
            return
        }
    }

    fun unsubscribeNetworkListener() {
        if (isRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkListener)
            } catch (e: IllegalArgumentException) {
                Log.w(tag, "NetworkCallback was already unregistered or not registered.")
            } finally {
                isRegistered = false
            }
        }
    }

    fun subscribeNetworkChangeListener(networkChangeListener: NetworkChangeListener) {
        synchronized(networkChangeListeners) {
            // Duplicate adds are ignored, so each listener is called at most once per event.
            if (networkChangeListeners.contains(networkChangeListener)) {
                Log.d(tag, "Network change listener already subscribed")
                return
            }

            Log.d(tag, "Subscribe network change listener")
            networkChangeListeners.add(networkChangeListener)
        }
    }

    fun unsubscribeNetworkChangeListener(networkChangeListener: NetworkChangeListener) {
        Log.d(tag, "Unsubscribe network listener")
        synchronized(networkChangeListeners) {
            networkChangeListeners.remove(networkChangeListener)
        }
    }

    private fun notifyNetworkTypeChangeListeners() {
        // The list is copied under the lock and listeners run outside it, so a listener can
        // subscribe or unsubscribe from inside its callback without a
        // ConcurrentModificationException, and the lock is not held while listeners do their work.
        synchronized(networkChangeListeners) { networkChangeListeners.toList() }.forEach { listener ->
            listener.onNetworkTypeChange()
        }
    }

    private fun notifyActiveNetworkLostListeners() {
        synchronized(networkChangeListeners) { networkChangeListeners.toList() }.forEach { listener ->
            listener.onActiveNetworkLost()
        }
    }
}
