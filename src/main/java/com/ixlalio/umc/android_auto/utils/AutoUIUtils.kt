/*
 * Builds a 128-pixel circular avatar bitmap for car screens and hands it over through onResult.
 * Delivery may happen after drawAvatar returns, because the pictogram path decodes asynchronously
 * with Coil. A filled circle forms the background. A circular clip then confines one of three
 * things: the given photo, an SVG pictogram, or a drawn white head-and-shoulders silhouette. Every
 * branch restores the canvas before it calls onResult.
 */
package com.ixlalio.umc.android_auto.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.car.app.CarContext
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.ui.theme.repository.PictogramsRepository

object AutoUIUtils {

    fun drawAvatar(
        carContext: CarContext,
        baseBitmap: Bitmap?,
        isPlaceholder: Boolean,
        pictogramKey: PictogramKey? = null,
        onResult: (Bitmap) -> Unit
    ) {
        val size = 128
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = if (isPlaceholder) Color.parseColor("#BD95E9") else Color.parseColor("#F0E5FA")
        }

        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The save is paired with the restore in each branch, so the circular clip is removed
        // before the bitmap is handed out.
        canvas.save()
        val clipPath = Path().apply {
            addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW)
        }
        canvas.clipPath(clipPath)

        when {
            (baseBitmap != null && !isPlaceholder) -> {
                // Hardware-backed bitmaps cannot be drawn into a software canvas, so they are
                // copied to ARGB_8888 first. The photo is scaled into the full 128x128 square, and
                // only its inscribed circle stays visible.
                val softwareBitmap = if (baseBitmap.config == Bitmap.Config.HARDWARE) {
                    baseBitmap.copy(Bitmap.Config.ARGB_8888, false)
                } else baseBitmap

                canvas.drawBitmap(softwareBitmap, null, Rect(0, 0, size, size), null)
                canvas.restore()
                onResult(result)
            }
            else -> {
                // A missing key falls back to the generic dummy avatar pictogram. The photo is
                // ignored whenever isPlaceholder is true.
                val actualKey = pictogramKey ?: PictogramKey.OtherAvatarDummy
                val svg = PictogramsRepository.getLightSvg(actualKey.key)
                if (svg != null) {
                    val request = ImageRequest.Builder(carContext)
                        .data(svg.toByteArray(Charsets.UTF_8))
                        .decoderFactory(SvgDecoder.Factory())
                        .size(size, size)
                        .target(onSuccess = { drawable ->
                            canvas.drawBitmap(drawable.toBitmap(size, size, Bitmap.Config.ARGB_8888), 0f, 0f, null)
                            canvas.restore()
                            onResult(result)
                        }).build()

                    Coil.imageLoader(carContext).enqueue(request)
                } else {
                    // When the repository has no SVG for the key, a white silhouette is drawn on
                    // the background circle.
                    paint.color = Color.WHITE
                    canvas.drawCircle(size / 2f, size * 0.3f, size * 0.2f, paint)
                    // The head is a circle centred at (64, 38.4) with radius 25.6. The shoulders
                    // use an oval from x 25.6 to 102.4 and y 70.4 to 224, reaching well below the
                    // 128-pixel bitmap. Sweeping from 180 through 180 degrees draws only its top
                    // half, which the clip rounds off at the bottom.
                    canvas.drawArc(RectF(size * 0.2f, size * 0.55f, size * 0.8f, size * 1.75f), 180f, 180f, true, paint)
                    canvas.restore()
                    onResult(result)
                }
            }
        }
    }
}
