package com.ixlalio.umca.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theAvatarIsRemovedAndAPictureFromThePhotoPickerIsUploaded() {
        UcServer.reset()
        val before = UcServer.store.person("anna").avatarFileId
        val main = compose.signIn()
        compose.onNodeWithContentDescription("Edit profile").performClick()
        // The user's own picture, found in their employee record, can be removed
        compose.onNodeWithText("Change picture").performClick()
        assertTrue(compose.shows("Remove picture"))
        compose.onNodeWithText("Remove picture").performClick()
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").avatarFileId == null })
        compose.onNodeWithText("Change picture").performClick()
        compose.onNodeWithText("Choose from gallery").performClick()
        // The system's photo picker answers with a picture
        val picked = Uri.parse("content://media/picker/0/1")
        shadowOf(AppHost.app.contentResolver).registerInputStream(picked, File(System.getProperty("stubs.data"), "avatars/clara.png").inputStream())
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").avatarFileId.let { it != null && it != before } })
    }
}
