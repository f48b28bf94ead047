/*
 * Places an outgoing phone call from the car screen. It silently drops blank or "anonymous"
 * destinations, and it shows a long car toast and stops when the user has not enabled telecom
 * integration. When asked, it resolves the destination to a number first. It then passes that
 * number to CallsUtils.makeCall, together with the caller-ID hiding flag and preferred caller ID
 * that SwyxCallerIdRepository holds at the moment of the call.
 */
package com.ixlalio.umc.android_auto.utils

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import com.galvevik.vera.R
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umca.App

object AutoCallUtils {
    private const val TAG = "AutoCallUtils"

    /**
     * @param destination Number or name to call
     * @param shouldResolveNumber Should the number be resolved before calling?
     */
    fun makeCall(destination: String, carContext: CarContext, shouldResolveNumber: Boolean = false) {
        Log.d(TAG, "startCall: destination = $destination")
        if (destination.isBlank() || destination == "anonymous")
            return

        if (!TelecomUtil.isTelecomEnabledByUser()) {
            CarToast
                .makeText(carContext, carContext.getString(R.string.android_auto_telecom_required), CarToast.LENGTH_LONG)
                .show()
            return
        }

        // Resolution runs only when shouldResolveNumber is true. The grid-backend flavor uses the
        // phonebook E.164 lookup, and every other flavor uses PhoneNumberHelper. With the default
        // false, the destination is dialed exactly as given, so a name stays a name.
        val resolvedNumber = if (shouldResolveNumber) {
            if (FlavorHelper.isGridBackendApp()) {
                // A null E.164 lookup result ends the attempt here instead
                // of placing a call.
                PhonebookUtils.getE164Number(destination, App.appContext, true) ?: return
            } else {
                PhoneNumberHelper.resolvePhoneNumber(App.appContext, destination)
            }
        } else {
            destination
        }
        Log.d(TAG, "startCall: resolvedNumber = $resolvedNumber")
        // The first and third arguments are null and the fourth is false for every call made from
        // the car screen.
        CallsUtils.makeCall(
            null,
            resolvedNumber,
            null,
            false,
            SwyxCallerIdRepository.isHidden(),
            SwyxCallerIdRepository.getPreferredCallerIdString()
        )
    }

}
