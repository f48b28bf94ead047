package com.ixlalio.umca.chat

import android.app.Application
import com.galvevik.vera.grid.security.AES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the app keeps on the device: the values it stores encrypted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoredDataTest {
    @Test
    fun equalValuesEncryptDifferentlyAndValuesStoredBeforeStillDecrypt() {
        val aes = AES("stored-key", "com.ixlalio.umca.swyx")
        val password = aes.encrypt("anna-pass")
        assertNotEquals(password, aes.encrypt("anna-pass"))
        assertEquals("anna-pass", aes.decrypt(password))
        assertEquals("anna-pass", aes.decrypt("SdCLCTeN0CnKUOmCJfMAWg==\n")) // stored with the all-zero IV
    }
}
