package com.galvevik.vera.utils.common.interfaces

/**
 * Generic contact item interface exposing an identifier and a display name.
 */
interface ContactItem {
    /** Display name of the contact */
    val name: String?
    
    /** Unique identifier of the contact */
    val id: String
}
