/*
 * Turns an avatar path into a 128x128 car icon, caches it under the item id and asks the recents
 * screen to redraw. URLs and content URIs go to Coil as strings. An absolute path is used only if
 * the file exists and is non-empty. Any other value is first tried as a local file and then passed
 * to the screen's download by file id. Each failure branch and the success callback remove itemId
 * from the screen's loadingItemIds, so the item is no longer marked as loading.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import com.ixlalio.umc.android_auto.utils.AutoUIUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Avatar loading ----

internal class LoadRecentAvatarAction(
    private val screen: SwyxAutoRecentsScreen,
    private val avatarPath: String,
    private val itemId: String
) {
    suspend operator fun invoke() {
        try {
            val data = when {
                avatarPath.startsWith("http://") ||
                        avatarPath.startsWith("https://") ||
                        avatarPath.startsWith("content://") -> avatarPath
                // For an absolute path that is missing or empty, no download is tried, so the
                // whole when yields null and the load ends here.
                avatarPath.startsWith("/") -> File(avatarPath).takeIf { it.exists() && it.length() > 0L }
                else -> File(avatarPath).takeIf { it.exists() && it.length() > 0L }
                    ?: screen.downloadAvatarByFileId(avatarPath)
            } ?: run {
                // With nothing to load, the id is cleared so a later pass can try this item again.
                screen.loadingItemIds.remove(itemId)
                return
            }

            val context = screen.carContext
            // allowHardware(false) keeps the decoded image in software memory, so its pixels can
            // be read by toBitmap and drawAvatar.
            val request = ImageRequest.Builder(context)
                .data(data)
                .size(128, 128)
                .allowHardware(false)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {}

                    override fun onSuccess(result: Drawable) {
                        try {
                            // The bitmap is forced to the same 128x128 size as the request, in
                            // ARGB_8888.
                            val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                            AutoUIUtils.drawAvatar(screen.carContext, bitmap, false) { bmp ->
                                val carIcon = CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build()
                                // iconCache is reached through the class, not the screen instance,
                                // and entries are keyed by itemId.
                                SwyxAutoRecentsScreen.iconCache.put(itemId, carIcon)
                                screen.loadingItemIds.remove(itemId)
                                // The redraw is launched on the main dispatcher because this
                                // callback may run on another thread.
                                screen.lifecycleScope.launch(Dispatchers.Main) { screen.onInvalidate() }
                            }
                        } catch (e: Exception) {
                            Log.e("SwyxAutoRecentsScreen", "Error drawing avatar for $itemId", e)
                            screen.loadingItemIds.remove(itemId)
                        }
                    }

                    override fun onError(error: Drawable?) {
                        screen.loadingItemIds.remove(itemId)
                    }
                })
                .build()

            // enqueue does not wait, so invoke returns before the image arrives, and the result
            // comes back only through the target above.
            withContext(Dispatchers.Main) { Coil.imageLoader(context).enqueue(request) }
        } catch (e: Exception) {
            // This covers failures while resolving the path, downloading or building the request.
            Log.e("SwyxAutoRecentsScreen", "Error resolving avatar for $itemId", e)
            screen.loadingItemIds.remove(itemId)
        }
    }
}
