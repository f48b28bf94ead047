package com.ixlalio.umc.swyx.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged

class SwyxSoftPhoneViewModel(app: Application) : AndroidViewModel(app) {
    private val _serverUserAgent = MutableLiveData<String>()
    val serverUserAgent: LiveData<String>
        get() = _serverUserAgent

    private val _swyxServerVersion = MutableLiveData<Int?>()

    /**
     * Observers see a change only when the version differs from the last one.
     */
    val swyxServerVersion: LiveData<Int?>
        get() = _swyxServerVersion.distinctUntilChanged()
    
    fun updateServerUserAgent(serverUserAgent: String) {
        _serverUserAgent.value = serverUserAgent
        // A user agent without a recognisable version resets the version to null.
        _swyxServerVersion.value = extractServerVersion(serverUserAgent)
    }

    fun setSwyxServerVersion(serverVersion: Int) {
        _swyxServerVersion.value = serverVersion
    }

    fun resetSwyxVersion() {
        _swyxServerVersion.value = null
    }

    private fun extractServerVersion(input: String): Int? {
        // This Regex will match the value before the first dot, and ensure it's preceded by "Swyx IpPbxSrv/"
        // ignoring a single optional letter 
        val regex = Regex("Swyx IpPbxSrv/[a-zA-Z]?(\\d+)\\.\\d+")
        // Example: "Swyx IpPbxSrv/R13.20" gives 13, and "Swyx IpPbxSrv/13.20" also gives 13.
        val matchResult = regex.find(input)

        // Extract the matched group and convert it to an integer
        return matchResult?.groups?.get(1)?.value?.toIntOrNull()
    }
}
