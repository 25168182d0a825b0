/*
 * Drives MainActivity's LevelSelectView: which tiles are open for SaveStore.highest, paging
 * through 25 pages of 40 levels, starting GameActivity on a chosen level with its number clamped
 * to 1 to 1000, and coming back from a finished game. Open tiles are read from what the view
 * draws, since their level numbers are painted white.
 */
package com.tellavia.game

import android.content.Intent
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Each test starts with SaveStore's preferences object forgotten, so highest begins at 1.
     */
    @Before fun setUp() = resetSave()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Level numbers drawn in white, as open tiles are; locked ones are grey. */
    private fun openLevels(v: android.view.View): List<Int> = render(v).let { c ->
        (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) }
            .filter { it.text.toIntOrNull() != null && it.paint.color == Color.WHITE }.map { it.text.toInt() }
    }

    @Test fun levelSelectOpensTilesUpToTheHighestAndIgnoresLockedOnes() {
        val main = main().get()
        val v = content(main)
        assertTrue(v is LevelSelectView)
        // openLevels draws the view again, so a highest set after the view exists still shows.
        SaveStore.highest = 3
        assertEquals(listOf(1, 2, 3), openLevels(v))
        // Slot 3 holds level 4, which is past highest 3, so the tap starts nothing.
        tapTile(v, 3)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun pageButtonsStopAtTheFirstAndTheLastPage() {
        val v = content(main().get())
        SaveStore.highest = 1000
        // Previous on the first page stays on the first page.
        tapPageButton(v, next = false)
        assertEquals(1, openLevels(v).first())
        tapPageButton(v, next = true)
        assertEquals((41..80).toList(), openLevels(v))
        // Taps past the last page leave it on page 25, whose levels start at 24*40+1 = 961.
        repeat(30) { tapPageButton(v, next = true) }
        assertEquals((961..1000).toList(), openLevels(v))
        assertTrue(texts(v).any { it.startsWith("第 25 / 25 页") })
        tapPageButton(v, next = false)
        assertEquals(921, openLevels(v).first())
    }

    @Test fun choosingAnOpenLevelStartsTheGameOnIt() {
        val main = main().get()
        val v = content(main)
        SaveStore.highest = 45
        // Page 2 starts at 41, so slot 2 is level 43, which highest 45 leaves open.
        tapPageButton(v, next = true)
        tapTile(v, 2)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        assertEquals(43, started.getIntExtra("level", 0))
        val game = Robolectric.buildActivity(GameActivity::class.java, started).setup().get()
        assertEquals(43, (content(game) as GameView).currentLevel())
        // Asking for 0 gives 1 and asking for 5000 gives 1000, both in the activity's level field
        // and in the view.
        for ((asked, clamped) in listOf(0 to 1, 5000 to 1000)) {
            val g = Robolectric.buildActivity(GameActivity::class.java, Intent().putExtra("level", asked)).setup().get()
            assertEquals(clamped, peek<Int>(g, "level"))
            assertEquals(clamped, (content(g) as GameView).currentLevel())
        }
    }

    @Test fun exitFinishesTheGameAndTheMainScreenShowsTheProgress() {
        val mc = main()
        val v = content(mc.get())
        // A fresh save opens only level 1, so the drawing holds the background, its tile and its
        // frame.
        assertEquals(3, render(v).description.lines().size) // background, level 1's tile and its frame
        tapTile(v, 0)
        val intent = shadowOf(mc.get()).nextStartedActivity
        // MainActivity is paused and stopped while the game runs, then restarted at the end so it
        // draws with the new progress.
        mc.pause().stop()

        val quit = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // A tap at the top-left corner, (5,5), finishes the game.
        tap(content(quit), 5f, 5f)
        assertTrue(quit.isFinishing)

        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        val gv = content(game) as GameView
        meetGoals(gv.engineRef())
        move(gv)
        assertEquals("POPUP", settle(gv))
        val w = gv.width.toFloat(); val h = gv.height.toFloat()
        // The popup's right edge sits at (1-0.76)/2+0.76 = 0.88 of the width, and the close mark
        // lies 3.5% of the width in from that edge and 2.75% of the height below the popup's top.
        tap(gv, w * 0.88f - w * 0.035f, (h - h * 0.42f) / 2f + h * 0.0275f) // the popup's close mark
        assertTrue(game.isFinishing)

        // Once MainActivity resumes, it shows that winning level 1 unlocked level 2.
        mc.restart().start().resume()
        assertTrue(texts(v).contains("已解锁至第 2 关"))
        // now also level 2's tile, and three stars over level 1's
        assertEquals(7, render(v).description.lines().size)
        assertTrue(SaveStore.stars(1) > 0)
    }
}
