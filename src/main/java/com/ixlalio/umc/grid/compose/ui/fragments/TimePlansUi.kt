package com.ixlalio.umc.grid.compose.ui.fragments

import java.util.UUID

// Map based on site id
data class TimePlansUi(
    val sites: Map<UUID,SiteUi>
)
