/*
 * Tests storage below the UI without starting the app's own flow. One test covers the chat
 * messages kept through ChatMessageProvider, and the other covers the AES helper that encrypts
 * stored values. The plain Application in @Config keeps the manifest's Application class from
 * running.
 */
package com.ixlalio.umca.chat

import android.app.Application
import com.galvevik.vera.grid.chat.ChatMessage
import com.galvevik.vera.grid.chat.client.ChatMessageProvider
import com.galvevik.vera.grid.database.DataManager
import com.galvevik.vera.grid.security.AES
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What the app keeps on the device: each chat room's messages, and the values it stores encrypted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoredDataTest {
    /**
     * Builds a minimal sent, incoming message for a room. Only roomId and localId vary between
     * calls.
     */
    private fun message(room: String, localId: String) = ChatMessage().apply {
        roomId = room
        this.localId = localId
        status = ChatMessage.Status.SENT
        direction = ChatMessage.Direction.INCOMING
    }

    @Test
    fun aRoomsMessagesAreLoadedAndDeletedWithoutThoseOfARoomWhoseIdBeginsWithItsId() {
        // The file-system data manager gets the application context before the provider is used.
        DataManager.FILESYSTEM.onContextCreate(RuntimeEnvironment.getApplication())
        val provider = ChatMessageProvider.INSTANCE
        // off the main thread, as Room demands
        val (loaded, left) = CompletableFuture.supplyAsync {
            // The ids room-1 and room-12 share a prefix, so the asserts pass only if loading and
            // deleting match the room id exactly.
            provider.syncChatMessages(CopyOnWriteArrayList(listOf(message("room-1", "m-1"), message("room-12", "m-12"))))
            val loaded = provider.getChatMessagesLazy("room-1").map { it.localId }
            provider.deleteChatMessages("room-1")
            loaded to provider.getChatMessagesLazy("room-12").map { it.localId }
        }.get()
        assertEquals(listOf("m-1"), loaded)
        assertEquals(listOf("m-12"), left)
    }

    @Test
    fun equalValuesEncryptDifferentlyAndValuesStoredBeforeStillDecrypt() {
        val aes = AES("stored-key", "com.ixlalio.umca.swyx")
        // Encrypting the same value twice must give different results, so the output is not fixed
        // by the value alone. Decrypting still returns the value.
        val password = aes.encrypt("anna-pass")
        assertNotEquals(password, aes.encrypt("anna-pass"))
        assertEquals("anna-pass", aes.decrypt(password))
        assertEquals("anna-pass", aes.decrypt("SdCLCTeN0CnKUOmCJfMAWg==\n")) // stored with the all-zero IV
    }
}
