package com.ixlalio.umca.grid

import android.app.Application
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The local contacts' favourites and the roster's member diffs, read as the grid's classes read them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhonebookRosterTest {
    /** Before the first contacts load the provider refuses favourites with the IllegalStateException its callers catch. */
    @Test
    fun localFavouritesBeforeTheFirstLoadAreRefused() {
        val provider = LocalContactsProvider(Robolectric.buildActivity(ColigoMainActivity::class.java).get())
        assertThrows(IllegalStateException::class.java) { provider.favorites }
        assertThrows(IllegalStateException::class.java) { provider.toggleFavorite(12L) { _, _ -> } }
    }
}
