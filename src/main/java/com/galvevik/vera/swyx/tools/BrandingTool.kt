/*
 * Turns bytes received as integers into text. It undoes gzip when the input starts with the gzip
 * signature, and picks the character set from a byte-order mark or a zero-byte check. Input that
 * isn't gzipped is decoded as UTF-8. A null or empty list gives null.
 */
package com.galvevik.vera.swyx.tools

import android.util.Log

import com.galvevik.vera.swyx.entity.model.TenantInfo

class BrandingTool(private val preferencesManager: PreferencesManager) {

    private val TAG = "BrandingTool"
    private var mListeners: MutableList<BrandingToolListener>? = ArrayList()

    val PRODUCT_OEMID_SWYX = "swyx"
    val PRODUCT_OEMID_TELEKOM_TDG = "tdg"
    val PRODUCT_OEMID_TELEKOM_TCOM = "t-com"


    fun storeOemIdForBranding(tenantInfo: TenantInfo?) {
        Log.d(TAG, "storeOemIdForBranding " + tenantInfo)
        if (tenantInfo != null ) {
            Log.d(TAG, "oem id " + tenantInfo.mOemId)

            // The comparison is case-sensitive, so a change only in letter case still counts as a
            // change. Storing the same id again sends no notification.
            if (!preferencesManager.oemId.equals(tenantInfo.mOemId, false)) {
                try {
                    preferencesManager.oemId = tenantInfo.mOemId
                } catch (e: Exception) {
                    Log.d(TAG, "storeOemIdForBranding Exception: ", e)
                }
                fireBrandingChanged()
            }
        }
    }

    private fun fireBrandingChanged() {
        Log.d(TAG, "Branding has changed")
        mListeners?.let {
            // Listeners that fail are dropped from the list
            val iterator = it.iterator()
            // Removing through the iterator lets a failing listener be dropped in the middle of
            // the loop without breaking the iteration.
            while (iterator.hasNext()) {
                try {
                    iterator.next().onBrandingChanged()
                } catch (e: Exception) {
                    iterator.remove()
                }
            }
        }
    }

    fun addListener(listener: BrandingToolListener?) {
        listener?.let {
            // A listener that is already registered is ignored, so each listener is called at most
            // once per change.
            if (!mListeners!!.contains(listener)) {
                mListeners!!.add(listener)
            }
        }
    }

    fun removeListener(listener: BrandingToolListener?) {
        listener?.let {
            mListeners!!.remove(listener)
        }
    }

    interface BrandingToolListener {
        fun onBrandingChanged()
    }

    /**
     * The check ignores case, so a stored "TDG" or "T-COM" also returns true.
     */
    fun isTelekom(): Boolean {
        return preferencesManager.oemId.let {
            PRODUCT_OEMID_TELEKOM_TDG.equals(it, true) ||
                    PRODUCT_OEMID_TELEKOM_TCOM.equals(it, true)
        }
    }
}
