/*
 * Checks the edit-profile picture flow: removing the avatar, uploading a photo chosen in the
 * picker, and ignoring a picked file that holds no image. Each test signs in and opens the
 * edit-profile screen, then plays the photo picker itself. It registers an input stream for a
 * content URI with the shadow content resolver and hands that URI back through receiveResult.
 * Results are read from UcServer's store by polling, because the removal and the upload finish
 * after the click returns.
 */
package com.ixlalio.umca.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.ixlalio.umc.swyx.fragment.SwyxEditProfileFragment
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import java.io.File
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theAvatarIsRemovedAndAPictureFromThePhotoPickerIsUploaded() {
        // The store is reset first, so before reads the store's initial avatar.
        UcServer.reset()
        val before = UcServer.store.person("anna").avatarFileId
        val main = compose.signIn()
        compose.onNodeWithContentDescription("Edit profile").performClick()
        // The user's own picture, found in their employee record, can be removed
        compose.onNodeWithText("Change picture").performClick()
        assertTrue(compose.shows("Remove picture"))
        compose.onNodeWithText("Remove picture").performClick()
        // A removal reaches the server as a null avatar file id.
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").avatarFileId == null })
        compose.onNodeWithText("Change picture").performClick()
        compose.onNodeWithText("Choose from gallery").performClick()
        // The system's photo picker answers with a picture
        val picked = Uri.parse("content://media/picker/0/1")
        shadowOf(AppHost.app.contentResolver).registerInputStream(picked, File(System.getProperty("stubs.data"), "avatars/clara.png").inputStream())
        // Consumes the picker request the app started, so its own intent can be echoed back and
        // the result matches that request.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A non-null id that differs from before proves a new upload, not the earlier removal or
        // the untouched old picture.
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").avatarFileId.let { it != null && it != before } })
    }

    @Test
    fun aPickedPhotoThatCannotBeDecodedLeavesTheAvatarAsItWas() {
        // With this off, BitmapFactory returns no bitmap for bytes that are not a valid image.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as Android: no bitmap from bytes that are no image
        val before = UcServer.store.person("anna").avatarFileId
        val main = compose.signIn()
        compose.onNodeWithContentDescription("Edit profile").performClick()
        assertTrue(compose.shows("Change picture"))
        compose.onNodeWithText("Change picture").performClick()
        compose.onNodeWithText("Choose from gallery").performClick()
        // A broken-off WebP photo: its EXIF chunk (turned 90 degrees) and no image data
        val exif = byteArrayOf(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        // These bytes become the contents of the picked URI below.
        val photo = "RIFF".toByteArray() + byteArrayOf(38, 0, 0, 0) + "WEBPEXIF".toByteArray() + byteArrayOf(26, 0, 0, 0) + exif
        val picked = Uri.parse("content://media/picker/0/2")
        shadowOf(AppHost.app.contentResolver).registerInputStream(picked, photo.inputStream())
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The app handles the pick to its end, and the avatar stays as it was
        val edit = (main as FragmentActivity).supportFragmentManager.fragments
            .flatMap { it.childFragmentManager.fragments }.first { it is SwyxEditProfileFragment }
        // No child jobs left in the fragment's lifecycleScope means the coroutine handling the
        // pick has ended. Without this wait, the check below could pass while an upload is still
        // running.
        assertTrue(AppHost.waitFor { edit.lifecycleScope.coroutineContext.job.children.none() })
        // The avatar file id in the store is unchanged after the pick.
        assertEquals(before, UcServer.store.person("anna").avatarFileId)
    }
}
