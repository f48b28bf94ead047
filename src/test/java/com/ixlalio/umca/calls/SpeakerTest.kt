/*
 * Checks the in-call audio route. The device offers an earpiece and a speaker. After a call is
 * answered, the Speaker button opens the audio device list, and picking the speaker there must
 * make it AudioManager's communication device.
 */
package com.ixlalio.umca.calls

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SpeakerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theSpeakerChosenInTheCallBecomesTheCallsAudioDevice() {
        val audio = AppHost.app.getSystemService(AudioManager::class.java)
        // The shadow's device list is filled before sign-in and before the call, ahead of anything
        // in the app that reads it. Each device type is turned into an AudioDeviceInfo through
        // Robolectric's builder.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        compose.signInForCalls()
        val cid = AmsipTask.ringIncoming("202", "Ben Carter")
        AppHost.followStartedActivity()
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        compose.onNodeWithText("Speaker").performClick()
        // After the first click two nodes read Speaker, so index 0 picks the list entry and not
        // the button.
        compose.onAllNodes(hasText("Speaker"))[0].performClick() // in the audio devices, above the button
        // getCommunicationDevice can return null, so type is read through ?. and a null fails the
        // equality.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }
}
