/*
 * Drives GameActivity and GameView the way a player would: it taps at the cell centres the view
 * last laid out, then sleeps and redraws to step the animation phases SWAP, ELIM and FALL until
 * the move ends in IDLE or POPUP. Each test starts with SaveStore's preferences forgotten and the
 * packed music made playable. Boards are set through plant or meetGoals on the view's own engine,
 * so every tapped swap has a known outcome.
 */
package com.tellavia.game

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    /**
     * Both must run before an activity is built, so that SaveStore reads preferences afresh and
     * the music player can load its source.
     */
    @Before fun setUp() { resetSave(); hostAudio() }

    private fun open(level: Int): Pair<Activity, GameView> {
        val game = Robolectric.buildActivity(GameActivity::class.java, Intent().putExtra("level", level)).setup().get()
        return game to content(game) as GameView
    }

    /** Taps a popup button: -1 the left one, 0 the centred one, 1 the right one. */
    private fun popupButton(v: GameView, which: Int) {
        // The popup is centred and takes 76% of the width and 42% of the height; its buttons sit
        // at 80% of its height and at 25%, 50% or 73% across.
        val pw = v.width * 0.76f; val ph = v.height * 0.42f
        val px = (v.width - pw) / 2f
        val x = when (which) { -1 -> px + pw * 0.25f; 1 -> px + pw * 0.73f; else -> px + pw / 2f }
        tap(v, x, (v.height - ph) / 2f + ph * 0.80f)
    }

    @Test fun aMoveSwapsSpendsAStepClearsRefillsAndCounts() {
        val (_, v) = open(2)
        val e = v.engineRef()
        plant(e, bears = true)
        // The first tap selects the bear at (1,2), and the second tap on the adjacent (0,2) swaps
        // it into row 0 beside the two other bears.
        tapCell(v, 1, 2)
        assertEquals(Cell(1, 2), peek(v, "selected"))
        tapCell(v, 0, 2)
        // Before the swap, (0,2) held (2*0+2)%3+2 = 4 from plant, so the 4 ends up at (1,2).
        assertEquals(1, e.animal[0][2]); assertEquals(4, e.animal[1][2])
        assertEquals(19, e.steps)
        assertEquals("SWAP", phase(v))
        advance(v)
        assertEquals("ELIM", phase(v))
        assertEquals(listOf(-2, -2, -2), (0..2).map { e.animal[0][it] })
        advance(v)
        assertEquals("FALL", phase(v))
        assertEquals("IDLE", settle(v))
        assertTrue(e.animal.all { row -> row.all { it >= 0 } })
        // Refilled animals are random, so only lower bounds hold: at least the three bears were
        // cleared and counted.
        assertTrue(e.score >= 3 && e.animalNum[1] >= 3 && e.goalRemaining()[0] <= 12)

        // Without bears no swap matches, so swapping (0,0) and (0,1) is undone without spending a
        // step and leaves plant's 2 and 3 in place.
        plant(e, bears = false)
        val steps = e.steps
        tapCell(v, 0, 0); tapCell(v, 0, 1)
        assertEquals(steps, e.steps)
        assertEquals(listOf(2, 3), listOf(e.animal[0][0], e.animal[0][1]))
        assertEquals("IDLE", phase(v))
        // (0,0) and (0,2) are not adjacent, so the second tap moves the selection instead of
        // swapping.
        tapCell(v, 0, 0); tapCell(v, 0, 2)
        assertEquals(Cell(0, 2), peek(v, "selected"))
    }

    @Test fun winningShowsThePopupSavesAndItsButtonsReplayOrGoOn() {
        val (_, v) = open(2)
        // With highest at 2, winning level 2 must raise it to 3.
        SaveStore.highest = 2
        // meetGoals marks every goal as met, move taps a swap that matches, and settle runs the
        // animation until the popup appears.
        meetGoals(v.engineRef()); move(v)
        assertEquals("POPUP", settle(v))
        assertTrue(texts(v).any { it.startsWith("过关！得分") })
        assertEquals(3, SaveStore.highest)
        assertEquals(v.engineRef().stars(), SaveStore.stars(2))
        popupButton(v, -1) // 重玩
        assertEquals(2, v.currentLevel()); assertEquals(20, v.engineRef().steps); assertEquals("IDLE", phase(v))
        meetGoals(v.engineRef()); move(v)
        assertEquals("POPUP", settle(v))
        popupButton(v, 1) // 下一关
        assertEquals(3, v.currentLevel()); assertEquals("IDLE", phase(v))
    }

    @Test fun losingShowsThePopupAndReplayRestoresTheSteps() {
        val (_, v) = open(2)
        // The move spends the last step, and since the goals are not met it ends in the losing
        // popup without unlocking anything.
        v.engineRef().steps = 1
        move(v)
        assertEquals("POPUP", settle(v))
        assertTrue(texts(v).contains("任务失败"))
        assertEquals(1, SaveStore.highest)
        popupButton(v, 0)
        assertEquals(2, v.currentLevel()); assertEquals(20, v.engineRef().steps); assertEquals("IDLE", phase(v))
    }

    @Test fun aBoardLeftWithNoMoveIsReshuffled() {
        val (_, v) = open(2)
        val e = v.engineRef()
        plant(e, bears = true)
        tapCell(v, 1, 2); tapCell(v, 0, 2)
        // Two advances pass SWAP and ELIM, leaving the view in FALL with the new pieces already
        // placed.
        advance(v); advance(v)
        plant(e, bears = false) // what fell in leaves no move
        assertFalse(e.hasAnyMove())
        // Ending FALL finds no move, so the board is reshuffled and a notice is drawn.
        advance(v)
        assertEquals("IDLE", phase(v))
        assertTrue(e.hasAnyMove() && e.findMatches().isEmpty())
        assertTrue(texts(v).contains("无可消除，已重新洗牌"))
    }

    @Test fun screensPlayTheirMusicAndTapsAndClearsTheirEffects() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(playing(main, "WorldSceneBGM.ogg"))
        val sel = content(main)
        tapPageButton(sel, next = false)
        assertTrue(played(main, "click_common_button"))
        SaveStore.highest = 2
        // With highest at 2, slot 1 holds the open level 2, so the tap starts GameActivity and
        // plays the bubble click.
        tapTile(sel, 1)
        assertTrue(played(main, "click.bubble"))

        // The game is built from the intent MainActivity started, as the real hand-off would do.
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(playing(game, "GameSceneBGM.ogg"))
        val v = content(game) as GameView
        plant(v.engineRef(), bears = true)
        tapCell(v, 1, 2)
        assertTrue(played(game, "click.bubble"))
        tapCell(v, 0, 2)
        advance(v)
        assertTrue(played(game, "eliminate1"))
    }
}
