/*
 * Checks that SaveStore keeps progress in the "tellavia_save" preferences and reads it back, and
 * how onWin raises the stars and the highest level.
 */
package com.tellavia.game

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("tellavia_save", Context.MODE_PRIVATE)

    @Before fun setUp() = resetSave()

    @Test fun progressIsKeptInPreferencesAndReadBack() {
        // Before init there is no preferences object, so the value is dropped and highest reads
        // its default of 1.
        SaveStore.highest = 7 // dropped before init
        assertEquals(1, SaveStore.highest)
        SaveStore.init(app)
        SaveStore.onWin(1, 30, 2)
        assertEquals(2, prefs.getInt("highest", 0))
        assertEquals(2, prefs.getInt("star_1", 0))
        // Forgetting the preferences object and calling init again reads everything back from
        // storage.
        resetSave(); SaveStore.init(app)
        assertEquals(2, SaveStore.highest)
        assertEquals(2, SaveStore.stars(1))
        assertEquals(0, SaveStore.stars(2))
    }

    @Test fun starsOnlyRiseAndOnlyTheHighestLevelUnlocksUpTo1000() {
        SaveStore.init(app)
        SaveStore.highest = 5
        SaveStore.onWin(3, 60, 3)
        // A later win with fewer stars does not lower the stored 3.
        SaveStore.onWin(3, 10, 1)
        assertEquals(3, SaveStore.stars(3))
        assertEquals(5, SaveStore.highest)
        // Only a win on the highest level unlocks the next one; the win on level 3 left highest at
        // 5.
        SaveStore.onWin(5, 10, 1)
        assertEquals(6, SaveStore.highest)
        SaveStore.highest = 1000
        // At 1000 a win unlocks nothing further.
        SaveStore.onWin(1000, 10, 1)
        assertEquals(1000, SaveStore.highest)
    }
}
