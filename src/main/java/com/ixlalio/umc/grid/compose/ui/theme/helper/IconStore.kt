/*
 * Turns single-path SVG markup, stored as a JSON object of name to string in the R.raw.icons
 * resource, into Compose ImageVectors. loadOnce must run first, because until raw is set getVector
 * returns null for every name. Each vector that parses is cached by name, so the regex extraction
 * and the path parsing run once per icon. The map and the cache are fields of a single object that
 * all callers share.
 */
package com.ixlalio.umc.grid.compose.ui.theme.helper

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object IconStore {
    private var raw: Map<String, String>? = null
    private val cache = mutableMapOf<String, ImageVector>()

    fun loadOnce(context: Context) {
        // Once raw is set, later calls return here and never reread the resource.
        if (raw != null) return
        val json = readRawJson(context, R.raw.icons)
        val root = Json.parseToJsonElement(json).jsonObject
        // Each value must be a JSON primitive, because jsonPrimitive throws on an object or array
        // and raw then stays null.
        raw = root.mapValues { (_, v) -> v.jsonPrimitive.content }
    }

    private fun readRawJson(context: Context, rawResId: Int): String {
        return context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
    }

    fun getVector(name: String): ImageVector? {
        if (raw == null) return null
        // A name that fails to parse is never cached, so it is parsed again on every call.
        cache[name]?.let { return it }
        val svg = raw?.get(name) ?: return null

        val svgObj = parseSinglePathSvg(svg) ?: return null
        val nodes = PathParser().parsePathString(svgObj.pathData).toNodes()

        val vector = ImageVector.Builder(
            name = name,
            defaultWidth = svgObj.width.dp,
            defaultHeight = svgObj.height.dp,
            viewportWidth = svgObj.viewBoxW,
            viewportHeight = svgObj.viewBoxH
        ).addPath(
            pathData = nodes,
            pathFillType = if (svgObj.fillRuleEvenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
            fill = SolidColor(Color.Black)
        ).build()

        cache[name] = vector
        return vector
    }
}

/** Minimal extractor: single <path d="..."> + fill-rule="evenodd" + viewBox="x y w h". */
private fun parseSinglePathSvg(svg: String): SvgIcon? {
    // The leading whitespace stops a match inside names such as id or stroke-width. Without a d
    // attribute the icon gives null.
    val d = Regex("""\sd="([^"]+)"""").find(svg)?.groupValues?.get(1) ?: return null
    // A missing or non-numeric size falls back to 24; for example, width="1em" gives 24f.
    val w = Regex("""\swidth="([^"]+)"""").find(svg)?.groupValues?.get(1)?.toFloatOrNull() ?: 24f
    val h = Regex("""\sheight="([^"]+)"""").find(svg)?.groupValues?.get(1)?.toFloatOrNull() ?: 24f

    var vw = 24f; var vh = 24f
    Regex("""\sviewBox="([^"]+)"""").find(svg)?.groupValues?.get(1)?.trim()?.let { vb ->
        val parts = vb.split(Regex("\\s+"))
        // Items 2 and 3 are w and h of "x y w h", so "0 0 16 16" gives 16 by 16.
        val pw = parts.getOrNull(2)?.toFloatOrNull()
        val ph = parts.getOrNull(3)?.toFloatOrNull()
        // both viewBox sizes must parse, otherwise keep the 24x24 default
        if (pw != null && ph != null) {
            vw = pw
            vh = ph
        }
    }

    // The first fill-rule in the markup decides, compared without case. If it is absent, the path
    // uses NonZero.
    val fillRule = Regex("""fill-rule="([^"]+)"""").find(svg)?.groupValues?.get(1)
    val evenOdd = fillRule?.equals("evenodd", true) == true

    return SvgIcon(w, h, vw, vh, d, evenOdd)
}
