/*
 * Lists three hide-number modes, which carry no integer codes of their own.
 */
package com.galvevik.vera.swyx.entity

enum class HideNumberMode {
    NEVER,
    ONCE,
    ALWAYS
}
