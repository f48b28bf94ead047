/*
 * Opens a fixed documentation page through UrlUtils.openLink with the stored context each time it
 * is invoked.
 */
package com.ixlalio.umc.settings.screens

import android.content.Context
import com.galvevik.vera.grid.utils.UrlUtils

internal class OpenOssLinkAction(private val context: Context) : Function0<Unit> {
	override operator fun invoke() {
		val url =
			"https://wiki.example/wiki/spaces/OSS/pages/852686/OSS+-+Mobile+for+Android"
		UrlUtils.openLink(url, context)
	}
}
