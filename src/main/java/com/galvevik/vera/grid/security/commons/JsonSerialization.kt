/*
 * Default toJson serializes the implementing object itself using a new Gson instance.
 */
package com.galvevik.vera.grid.security.commons

import com.google.gson.Gson

interface JsonSerialization {

    fun toJson(): String {

        return Gson().toJson(this)

    }

}
