package com.ixlalio.umc.grid.compose.ui.theme.helper

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.ixlalio.umc.grid.compose.ui.theme.repository.ThemeRepository

/**
 * Painter for the themed logo SVG from ThemeRepository using Coil SvgDecoder,
 * falling back to a drawable resource.
 */
@Composable
fun themeLogoPainter(
    @DrawableRes fallbackResId: Int,
    svgKey: String = "graphic-logo-small"
): Painter {
    // react to version bumps
    ThemeRepository.themeVersion.value

    // read SVG markup, if the variable holds one
    val svgString = ThemeRepository.readVariable(svgKey)?.takeIf { it.contains("<svg", ignoreCase = true) }

    // A missing variable, or one without "<svg", falls back to the drawable.
    return if (svgString != null) {
        val context = LocalContext.current

        // Explicit ImageLoader with SVG decoder
        val imageLoader = remember {
            // Not keyed, so one loader is kept for as long as this call site stays in composition.
            ImageLoader.Builder(context)
                .components(
                    ComponentRegistry.Builder()
                        .add(SvgDecoder.Factory())
                        .build()
                )
                .build()
        }

        // Keyed on the markup, so a new request is built only when the SVG text changes.
        val request = remember(svgString) {
            ImageRequest.Builder(context)
                .data(svgString.toByteArray(Charsets.UTF_8))
                .allowHardware(false)
                .build()
        }

        // Provide the custom loader here
        rememberAsyncImagePainter(
            model = request,
            imageLoader = imageLoader
        )
    } else {
        painterResource(fallbackResId)
    }
}
