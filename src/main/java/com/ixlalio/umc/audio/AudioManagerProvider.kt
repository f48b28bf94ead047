/*
 * Tracks audio devices and routes call audio through one process-wide AudioManager kept in
 * companion state. initialize obtains the manager and registers a device callback that keeps
 * audioDeviceInfoList in step with added and removed devices. It also adds a communication-device
 * listener on its own single-thread executor and seeds the list from all current devices. destroy
 * undoes this registration and nulls the manager. Between those calls, the switch methods choose a
 * device of the wanted type, and the listener set via setAudioDevicesListener hears about list
 * changes and communication-device changes.
 */
package com.ixlalio.umc.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.galvevik.vera.R
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A utility class to set up the audio devices.
 */

class AudioManagerProvider {

    companion object {

        /**
         * App-level mode codes, accepted only by setAudioMode, which maps them to platform modes.
         */
        const val AUDIO_MODE_NORMAL = 1
        const val AUDIO_MODE_IN_COMMUNICATION = 2

        private var audioManager: AudioManager? = null
        private var audioDeviceInfoList: MutableSet<AudioDeviceInfo> = mutableSetOf()

        private val audioDeviceCallback: AudioDeviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                addedDevices.forEach { audioDeviceInfo ->
                    val deviceId = audioDeviceInfo.id
                    val deviceName = audioDeviceInfo.productName
                    val deviceType = audioDeviceInfo.type
                    Logger.d("$deviceId" + "name $deviceName type $deviceType")
                }
                // The set is updated before the listener is told, so onDeviceListChange already
                // sees the new contents; the remove callback follows the same order.
                audioDeviceInfoList.addAll(addedDevices.toList())
                super.onAudioDevicesAdded(addedDevices)
                audioDeviceChangeListener?.onDeviceListChange()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                removedDevices.forEach { audioDeviceInfo ->
                    val deviceId = audioDeviceInfo.id
                    val deviceName = audioDeviceInfo.productName
                    val deviceType = audioDeviceInfo.type
                    Logger.d("$deviceId" + "name $deviceName type $deviceType")
                }

                audioDeviceInfoList.removeAll(removedDevices.toSet())
                super.onAudioDevicesRemoved(removedDevices)
                audioDeviceChangeListener?.onDeviceListChange()
            }
        }

        private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null
        private var communicationExecutor: ExecutorService? = null
        /**
         * Returns null while the manager is unset, so it yields a listener only after audioManager
         * is assigned, as initialize does.
         */
        private fun createOnCommunicationListener(): AudioManager.OnCommunicationDeviceChangedListener? =
            if (isAudioManagerInstantiated()
                   ) AudioManager.OnCommunicationDeviceChangedListener {
                val id = it?.id
                val name = it?.productName
                val deviceType = it?.type
                val isSink = it?.isSink
                val isSource = it?.isSource
                Logger.d("$id" + " name + $name type $deviceType isSync ? $isSink isSource $isSource")
                val isBluetoothAvailable = deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                val isTypeEarpieceOrHeadset = deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                // The listener receives 3 for Bluetooth SCO or A2DP, 2 for the built-in earpiece
                // or a wired headset, and 1 for anything else. That includes a null device, and
                // the built-in speaker, for example, gives 1.
                audioDeviceChangeListener?.onCommunicationDeviceChanged(if (isBluetoothAvailable) 3 else if (isTypeEarpieceOrHeadset) 2 else 1)
            } else null


        /**
         * Allows setting up the audio device using Android 12 API
         */
        @Synchronized
        fun initialize() {
            when (isAudioManagerInstantiated()) {
                true -> Logger.d("Already initialized!")
                else -> {
                    audioManager = App.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    checkNotNull(audioManager) { "Could not obtain audio manager" }
                    audioManager?.registerAudioDeviceCallback(audioDeviceCallback, null)
                    // The listener is created once and reused across initialize and destroy
                    // cycles. The executor is new on every initialize and is stored so that
                    // destroy can shut it down.
                    if (communicationListener == null)
                        communicationListener = createOnCommunicationListener()
                    communicationListener?.let {
                        audioManager?.addOnCommunicationDeviceChangedListener(Executors.newSingleThreadExecutor().also { e -> communicationExecutor = e }, it)
                    }
                    if (audioManager != null) {
                        val devices = audioManager!!.getDevices(AudioManager.GET_DEVICES_ALL)
                        // Replaces the set with a fresh HashSet of all current input and output
                        // devices.
                        audioDeviceInfoList = HashSet(devices.toList())
                    }
                }
            }
        }

        /**
         * Finalizing the audio routing set
         */
        @Synchronized
        fun destroy() {
            when (isAudioManagerInstantiated()) {
                false -> Unit
                true -> {
                    // Clears any device chosen by the switch methods and removes both
                    // registrations. The executor is shut down only after its listener is removed.
                    audioManager?.clearCommunicationDevice()
                    communicationListener?.let { audioManager?.removeOnCommunicationDeviceChangedListener(it) }
                    audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
                    communicationExecutor?.shutdown()
                    communicationExecutor = null
                    audioManager = null
                }
            }
        }


        /**
         * Reads the tracked list rather than querying the manager.
         */
        fun hasBluetoothHeadsetConnected() = hasTypeConnected(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)


        fun switchToBluetooth() {
            setUpAudioDeviceForAndroid12(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        }

        fun switchToHeadSet() {
            // The explicit device is cleared first, so when no earpiece is available the routing
            // falls back to the system default instead of staying on the previous choice.
            audioManager?.clearCommunicationDevice()
            setUpAudioDeviceForAndroid12(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        }

        fun switchToSpeakerphone() {
            Logger.d(" called ")
            setUpAudioDeviceForAndroid12(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        }

        /**
         * Takes the first available communication device of the given type. If none matches or the
         * manager is null, routing is left unchanged.
         */
        private fun setUpAudioDeviceForAndroid12(deviceType: Int) {
            val audioDevice = audioManager?.availableCommunicationDevices?.firstOrNull {
                it.type == deviceType
            }
            if (audioDevice != null) {
                audioManager?.setCommunicationDevice(audioDevice)
            }
        }

        /**
         * True when either the speakerphone or Bluetooth SCO is on, both read through deprecated
         * getters; always false before initialize.
         */
        fun isAudioSelected(): Boolean {
            if (!isAudioManagerInstantiated()) {
                return false
            }
            @Suppress("DEPRECATION")
            return (audioManager?.isSpeakerphoneOn ?: false) || isBluetoothOn()
        }

        private var audioDeviceChangeListener: AudioDevicesListener? = null

        fun setAudioDevicesListener(audioDevicesListener: AudioDevicesListener?) {
            audioDeviceChangeListener = audioDevicesListener
        }

        /**
         * Name of the connected Bluetooth SCO device, or a generic Bluetooth label if none is known.
         */
        fun getBluetoothDeviceName(context: Context) = audioDeviceInfoList.find {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }?.productName?.toString() ?: context.getString(R.string.explanation_icon_bluetooth)

        fun isBluetoothOn() = when (isAudioManagerInstantiated()) {
            false -> false
            else -> @Suppress("DEPRECATION")audioManager?.isBluetoothScoOn ?: false
        }

        fun isSpeakerphoneOn() = when (isAudioManagerInstantiated()) {
            false -> false
            else -> @Suppress("DEPRECATION")audioManager?.isSpeakerphoneOn ?: false
        }


        /**
         * Linear scan that returns on the first match; an empty list gives false.
         */
        fun hasTypeConnected(deviceType: Int): Boolean {
            audioDeviceInfoList.forEach {
                if (it.type == deviceType)
                    return true
            }
            return false
        }


        fun isAudioManagerInstantiated() = audioManager != null


        /**
         * Normal mode is skipped while SoftphoneWrapper holds a post-call tone audio lease, so the
         * current mode stays during that lease. Values other than the two constants are ignored,
         * and nothing happens while the manager is null.
         */
        fun setAudioMode(mode: Int) {
            when (mode) {
                AUDIO_MODE_NORMAL -> if (!SoftphoneWrapper.hasPostCallToneAudioLease()) {
                    audioManager?.mode = AudioManager.MODE_NORMAL
                }

                AUDIO_MODE_IN_COMMUNICATION -> audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }
    }
}
