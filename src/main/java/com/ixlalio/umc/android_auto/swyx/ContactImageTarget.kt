/*
 * Receives a Coil image result for one contact and turns it into a circular CarIcon cached by
 * contact id, then clears the contact's loading mark and asks the screen to redraw.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ContactImageTarget(
    private val screen: SwyxAutoContactsScreen,
    private val contactId: String,
    private val scope: CoroutineScope,
) : Target {
    override fun onStart(placeholder: Drawable?) {}

    override fun onSuccess(result: Drawable) {
        try {
            // Scales any drawable to a fixed 128 by 128 bitmap before the avatar is drawn.
            val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
            AutoUIUtils.drawAvatar(screen.carContext, bitmap, false) { circularBitmap ->
                val iconCompat = IconCompat.createWithBitmap(circularBitmap)
                val carIcon = CarIcon.Builder(iconCompat).build()
                SwyxAutoContactsScreen.iconCache.put(contactId, carIcon)
                // Each of the three outcomes removes the id from loadingContactIds, so no path
                // leaves it marked.
                screen.loadingContactIds.remove(contactId)
                // The redraw is posted on the main dispatcher rather than run inside the
                // drawAvatar callback.
                scope.launch(Dispatchers.Main) {
                    screen.onInvalidate()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error drawing avatar for $contactId", e)
            screen.loadingContactIds.remove(contactId)
        }
    }

    override fun onError(error: Drawable?) {
        screen.loadingContactIds.remove(contactId)
    }

    private companion object {
        const val TAG = "SwyxAutoContactsScreen"
    }
}
