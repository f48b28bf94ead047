/*
 * Three color strings, serializable through both kotlinx.serialization and Java serialization.
 */
package com.ixlalio.umca.compose.theme

import kotlinx.serialization.Serializable

@Serializable
data class IxlalioColors(
    val IxlalioPrimaryMain:String,
    val IxlalioPrimary50:String,
    val IxlalioPrimary200:String,

) : java.io.Serializable
