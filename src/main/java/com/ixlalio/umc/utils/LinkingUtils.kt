package com.ixlalio.umc.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.galvevik.vera.R
import com.galvevik.vera.grid.auth.AuthModelProvider
import com.galvevik.vera.grid.mapper.UmcInstallationMapper
import com.galvevik.vera.grid.sip.MSubResponse
import com.galvevik.vera.utils.common.preferences.DataStoreManager

/**
 * Utils for generating the device name and checking the linked devices.
 */
object LinkingUtils {

    /**
     * Generates the device name from the brand and model of the device.
     */
    fun generateDeviceName(): String {
        var deviceName = Build.BRAND
        if (deviceName.isNotEmpty()) {
            // Capitalises the brand's first letter, e.g. brand "samsung" and model "SM-G991B" give
            // "Samsung SM-G991B". The check avoids indexing an empty brand.
            deviceName = deviceName[0].titlecase() + deviceName.substring(1)
        }
        deviceName += " " + Build.MODEL
        return deviceName
    }

    /**
     * Fetch device ID of the current device
     * @return Current device ID
     */
    fun getDeviceID(): String {
        // Every failure path, including a missing active model, yields an empty string rather than
        // throwing.
        return try {
            val activeModel = AuthModelProvider.INSTANCE.fetchActiveModel()
            // Use elvis operator to provide an empty string if there is no active model
            val deviceId = activeModel?.deviceId ?: "" // Fetch device ID and handle null safety

            // Log and handle unlikely scenario of an empty device ID
            if (deviceId.isEmpty()) {
                Log.e("LinkingUtils", "No device ID") // TODO error handling
                """""" // Return blank string for empty ID
            } else {
                deviceId // Return the valid device ID
            }
        } catch (e: Exception) {
            Log.e("LinkingUtils", "Error:$e") // TODO error handling
            """""" // Return blank string for any other error
        }
    }

    /**
     * Function to check if a device is linked (GSM/VoIP).
     *
     * @param link: A key-value pair from the DataStore that contains device link information.
     */
    fun isThisDeviceLinked(link: Map.Entry<String, MSubResponse.Link>): Boolean {
        Log.d("LinkingUtils",
            "isThisDeviceLinked called on thread: ${Thread.currentThread().name}")
        // This is a substring match, not equality. An empty device ID would be contained in every
        // string, so it is answered with false before the match.
        val currentDeviceID = getDeviceID()
        if (currentDeviceID.isEmpty()) return false
        val linkedDeviceID = link.value.umc_channel

        // Check if the device is linked by comparing current device ID with the linked device ID
        return linkedDeviceID.contains(currentDeviceID)
    }

    fun isThisDeviceLinked(): Boolean {
        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        ) ?: return false

        // Only the first link entry is considered. An absent or unparsable preference counts as
        // not linked.
        val link = linkMapper.response.links.entries.firstOrNull() ?: return false
        return isThisDeviceLinked(link)
    }

    fun isAnyDeviceLinked(): Boolean {
        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        ) ?: return false
        return linkMapper.response.links.entries.isNotEmpty()
    }

    /**
     * Return the connection type of the currently linked device.
     * @return the strategy of the link, or "voip-only" if there is none
     */
    fun getConnectionType(): String {
        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        ) ?: return "voip-only"

        val link = linkMapper.response.links.entries.firstOrNull() ?: return "voip-only"
        // A missing preference, no link or a null strategy all fall back to "voip-only".
        return link.value.strategy ?: "voip-only"
    }

    /**
     * Function to check if a device is linked (GSM/VoIP).
     *
     * @param receivedDeviceID: The deviceID of the linked device to verify.
     */
    fun getGSMDevice(receivedDeviceID: String?): GSMDevice {
        if (receivedDeviceID == null) return GSMDevice.ANOTHER_DEVICE
        if (!isThisDeviceLinked()) return GSMDevice.ANOTHER_DEVICE

        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        ).response

        // Unlike isThisDeviceLinked, this matches the map key of the first link, not umc_channel,
        // and the received ID must contain that key.
        return linkMapper?.links?.keys?.firstOrNull()?.let { linkedDeviceID ->
            if (receivedDeviceID.contains(linkedDeviceID))
                GSMDevice.GSM
            else
                GSMDevice.ANOTHER_DEVICE
        } ?: GSMDevice.ANOTHER_DEVICE
    }

    /**
     * Fetches the name of the connected VoIP or GSM device from DataStore or returns a default message if no device is linked.
     */
    fun getLinkedDevice(context: Context): String {
        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        ) ?: return context.getString(R.string.settings_linked_no_device)

        val link = linkMapper.response.links.entries.firstOrNull()
            ?: return context.getString(R.string.settings_linked_no_device)

        // When the link is not this device, its name is inserted into the settings_linked_device
        // string.
        return if (isThisDeviceLinked(link)) {
            context.getString(R.string.settings_linked_this_device)
        } else {
            val linkedDeviceName = link.value.name
            context.getString(R.string.settings_linked_device, linkedDeviceName)
        }
    }

    /**
     * Checks if the user has a mobile subscription (MSub) present.
     *
     * @return true if an MSub is present
     */
    fun hasMobileSubscription(): Boolean {
        val linkMapper = UmcInstallationMapper.mapMSubLink(
            DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
        )
        // A missing preference, null msubs or an empty list all give false.
        return linkMapper?.response?.msubs?.isNotEmpty() == true
    }
}
