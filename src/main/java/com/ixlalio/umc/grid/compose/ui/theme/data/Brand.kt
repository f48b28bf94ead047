package com.ixlalio.umc.grid.compose.ui.theme.data

import com.galvevik.vera.R

/**
 * buildName - the build name that identifies the brand
 * lightDesignKeyName - the name of the light design key
 * darkDesignKeyName - the name of the dark design key
 */
enum class Brand(
    val buildName: String,
    val lightDesignKeyName: String,
    val darkDesignKeyName: String,
    val pictogramsRawRes: Int
) {
    /**
     * Several brands share the same design keys and pictogram resource. Only buildName tells them
     * apart.
     */
    IXLALIO("coligoIxlalio", "Ixlalio-light-v4.9.3", "Ixlalio-dark-v4.9.3", R.raw.pictograms_ixlalio),
    SMART_MOBILE_IXLALIO("coligoIxlalioSmart", "Ixlalio-light-v4.9.3", "Ixlalio-dark-v4.9.3", R.raw.pictograms_ixlalio),
    SWYX("swyx", "Ixlalio-light-v4.9.3", "Ixlalio-dark-v4.9.3", R.raw.pictograms_ixlalio),
    NEUTRAL("coligoNeutral", "neutral-light-v4.9.3", "neutral-dark-v4.9.3", R.raw.pictograms_neutral),
    SMART_MOBILE_NEUTRAL("coligoNeutralSmart", "neutral-light-v4.9.3", "neutral-dark-v4.9.3", R.raw.pictograms_neutral),
    AUSWALD("auswald", "COMuniq-ONE-light-v4.9.3", "COMuniq-ONE-dark-v4.9.3", R.raw.pictograms_comuniq);

    /**
     * Returns the name of the design key that corresponds to the Brand.
     */
    fun designKeyName(isDark: Boolean): String =
        if (isDark) darkDesignKeyName else lightDesignKeyName

    companion object {
        /**
         * Matching ignores case and throws NoSuchElementException when nothing matches. If two
         * buildNames differ only by case, the first declared wins.
         */
        fun findBrandByBuildName(buildName: String): Brand =
            Brand.entries.first { it.buildName.equals(buildName, true) }

    }
}
