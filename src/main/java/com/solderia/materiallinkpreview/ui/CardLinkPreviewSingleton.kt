/*
 * Renders CardLinkPreview with fixed sample Open Graph metadata and preview properties built
 * through a Builder, so the card can be displayed with canned content.
 */
package com.solderia.materiallinkpreview.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.solderia.materiallinkpreview.R
import com.solderia.materiallinkpreview.models.OpenGraphMetaData

/**
 * Because it is a private top-level lambda, only this file can reach it, and painterResource is
 * called inside it because that call must happen during composition.
 */
private val CardLinkPreviewSingleton: @Composable () -> Unit = {
    CardLinkPreview(
        OpenGraphMetaData(
            "Find the cheapest PCR tests for traveling overseas",
            "www.moneysavingexpert.com",
            "",
            "",
            "Not sure about which covid tests you need to travel abroad. Some destinations require you to take a test before leaving the UK and can be expensive for families. Use money saving experts tips to lower costs."
        ),
        CardLinkPreviewProperties.Builder(
            true,
            2,
            5,
            1,
            painterResource(id = R.drawable.ic_baseline_photo_24)
        ).build()
    )
}
