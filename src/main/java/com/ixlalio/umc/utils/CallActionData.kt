package com.ixlalio.umc.utils

/**
 * This object holds the data (properties) of a the calltransfer and is able to keep track of if a CallTransfer.
 * There can only be 1 instance of a CallTransfer, reference is made by the value of CallTransferMode.
 */
object CallActionData {
    /**
     * All of the possible CallTransferModes.
     */
    enum class CallTransferMode {
        CONFERENCE, DEVICE, DIRECT, CONSULTED, NONE
    }

    enum class CallConnectionMode {
        GSM, VoIP
    }

    //Properties of the call connection.
    var action: CallTransferMode = CallTransferMode.NONE
    /**
     * Empty while action is NONE; removeAction resets both fields together.
     */
    var callID: String = ""

    //Add all classes who want to be notified of a change in CallActionData here
    private val listeners = mutableListOf<CallActionChangeListener>()

    /**
     * Notifies someone that there a new CallTransferMode added.
     */
    interface CallActionChangeListener {
        fun onCallActionChanged()
    }

    /**
     * Set a new call in queue with a particular action.
     * @param action new state of call in queue.
     * @param callId new callId of call in queue.
     */
    fun createAction(action: CallTransferMode, callId: String) {
        // Both fields are set before listeners run, so a listener reading this object sees the new
        // action and callId as a pair.
        this.action = action
        this.callID = callId
        notifyCallActionChange()
    }

    fun removeAction() {
        this.action = CallTransferMode.NONE
        this.callID = ""
        notifyCallActionChange()
    }

    /**
     * Helper function to easily check if the transfer mode set to on or off.
     * @return true if the transfer mode is set to something other then none. False otherwise.
     */
    fun isTransferModeOn(): Boolean {
        return action != CallTransferMode.NONE
    }

    /**
     * Add a listener that needs to know if a CallTransferMode has changed.
     * @param listener the listener that needs to be added
     */
    fun addListener(listener: CallActionChangeListener) {
        // Skips duplicates so each listener is notified once per change.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    /**
     * Removes a listener from the list of listeners
     * @param listener the listener that needs to be removed.
     */
    fun removeListener(listener: CallActionChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Notify all listeners that the CallTransferMode has changed.
     */
    private fun notifyCallActionChange() {
        // Listeners run in the order they were added. The list is iterated directly, so a listener
        // must not add or remove listeners inside onCallActionChanged.
        for (c in listeners) {
            c.onCallActionChanged()
        }
    }
}
