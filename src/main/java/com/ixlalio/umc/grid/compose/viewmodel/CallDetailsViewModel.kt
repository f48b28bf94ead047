/*
 * Holds one call's details as plain mutable strings, each starting empty, for screens to fill and
 * read; because the class is open, it can be subclassed.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

open class CallDetailsViewModel(app: Application) : AndroidViewModel(app) {
    var to = ""
    var toNumber = ""
    var from = ""
    var fromNumber = ""
    var connectedParty = ""
    var date = ""
    var startTime = ""
    var endTime = ""
    var direction = ""
    var state = ""
    var forwardedTo = ""
    var queueOrGroup = ""
    var duration = ""
}
