/*
 * Exercises GameEngine's board rules directly, with no view: level loading, match finding,
 * elimination, falling and refilling, swaps, goals, stars and the search for a playable move. The
 * engine helper loads level 2 and then overwrites its size and grid with a drawn board, so each
 * test starts from a known layout with no ice. Cells use the engine's coding, where -1 is blocked,
 * -2 is cleared and 0 or more is an animal kind.
 */
package com.tellavia.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    /** An engine on a drawn board: digits are animals, '#' blocked, '.' cleared. */
    private fun engine(vararg rows: String) = GameEngine().apply {
        // Level 2 is loaded first so that cfg, steps and the goal counters are real ones; only the
        // grid is replaced.
        loadLevel(2)
        h = rows.size; w = rows[0].length
        animal = Array(h) { r -> IntArray(w) { c -> when (val ch = rows[r][c]) { '#' -> -1; '.' -> -2; else -> ch - '0' } } }
        ice = Array(h) { BooleanArray(w) }
    }

    @Test fun loadLevelStartsWithNoThreeInARowOnItsBlocksAndIce() {
        val e = GameEngine()
        for (lv in 1..60) {
            e.loadLevel(lv)
            assertTrue("level $lv", e.findMatches().isEmpty())
            for ((r, c) in e.cfg.blocked) assertEquals(-1, e.animal[r][c])
            // Ice from the config lying on a blocked cell is not counted, so the expected count
            // leaves those cells out.
            assertEquals(e.cfg.ice.count { (r, c) -> e.animal[r][c] != -1 }, e.ice.sumOf { row -> row.count { it } })
            assertEquals(e.cfg.steps, e.steps)
        }
    }

    @Test fun findMatchesTakesRowsColumnsAndCrossingsOnceAndStopsAtGaps() {
        // The row 0 run and the column 2 run cross at (0,2), which appears once in the result.
        assertEquals(setOf(Cell(0, 1), Cell(0, 2), Cell(0, 3), Cell(1, 2), Cell(2, 2)),
            engine("01110", "23142", "34153").findMatches().toSet())
        // A run of four counts as four cells, and row "0101" adds none.
        assertEquals(4, engine("3333", "0101").findMatches().size)
        // The runs of 0s and 1s are broken by a '#' and a '.', so neither reaches three.
        assertTrue(engine("00#0", "11.1", "2302").findMatches().isEmpty())
    }

    @Test fun eliminateCountsAnimalsAndMeltsIce() {
        val e = engine("0012", ".345")
        e.ice[0][0] = true; e.ice[1][0] = true
        // Two of the cleared cells hold animal 0, which gives animalNum[0] and score 2; (1,0) was
        // already cleared, yet its ice still melts, so iceNum is 2.
        e.eliminate(listOf(Cell(0, 0), Cell(0, 1), Cell(1, 0)))
        assertEquals(listOf(-2, -2), listOf(e.animal[0][0], e.animal[0][1]))
        assertEquals(2, e.animalNum[0]); assertEquals(2, e.score)
        assertEquals(2, e.iceNum); assertFalse(e.ice[1][0])
    }

    @Test fun fallAndRefillStaysWithinSegmentsBetweenBlocks() {
        val e = engine("1", ".", "#", "2", ".", "3")
        val moves = e.fallAndRefill().moves.toSet()
        // The block at row 2 splits the column, and each segment falls on its own: the 1 drops
        // from row 0 to row 1 and a new piece enters row 0, and likewise the 2 drops from row 3 to
        // row 4 and row 3 is refilled.
        assertEquals(setOf(FallMove(0, 0, 1, 0, false), FallMove(-1, 0, 0, 0, true),
            FallMove(3, 0, 4, 0, false), FallMove(-1, 0, 3, 0, true)), moves)
        assertEquals(listOf(1, -1, 2, 3), listOf(e.animal[1][0], e.animal[2][0], e.animal[4][0], e.animal[5][0]))
        assertTrue(e.animal[0][0] >= 0 && e.animal[3][0] >= 0)
    }

    @Test fun trySwapRejectsAllButAnAdjacentSwapThatMatches() {
        val e = engine("0102", "3045", "2#.3")
        val before = e.animal.map { it.toList() }
        for ((a, b) in listOf(Cell(0, 0) to Cell(0, 0), Cell(0, 0) to Cell(1, 1), Cell(0, 0) to Cell(0, 2),
                Cell(1, 1) to Cell(2, 1), Cell(1, 2) to Cell(2, 2), Cell(0, 2) to Cell(0, 3)))
            assertFalse(e.trySwap(a, b))
        assertEquals(before, e.animal.map { it.toList() })
        // No rejected swap spends a step, and level 2 starts with 20.
        assertEquals(20, e.steps)
        assertTrue(e.trySwap(Cell(0, 1), Cell(1, 1)))
        // Swapping the 1 at (0,1) with the 0 at (1,1) puts three 0s across row 0.
        assertEquals(listOf(0, 0, 0), (0..2).map { e.animal[0][it] })
        assertEquals(19, e.steps)
    }

    @Test fun goalsCountAnimalsOrIceAndWinWhenAllAreMet() {
        val e = GameEngine()
        e.loadLevel(3)
        e.animalNum[4] = 12; e.animalNum[5] = 5
        // Level 3 has two animal goals; counts of 12 and 5 meet the first and leave 7 for the
        // second.
        assertEquals(listOf(0, 7), e.goalRemaining()); assertFalse(e.isWin())
        e.animalNum[5] = 20
        // Counting past a goal clamps its remainder at 0 rather than going negative.
        assertEquals(listOf(0, 0), e.goalRemaining()); assertTrue(e.isWin())
        e.loadLevel(8)
        e.iceNum = 5
        // Level 8 has one ice goal of 12, so 5 melted leaves 7.
        assertEquals(listOf(7), e.goalRemaining()); assertFalse(e.isWin())
        e.iceNum = 12
        assertTrue(e.isWin())
    }

    @Test fun starsRiseAtScores20And51() {
        val e = GameEngine()
        assertEquals(listOf(1, 2, 2, 3), listOf(19, 20, 50, 51).map { e.score = it; e.stars() })
    }

    @Test fun hasAnyMoveAndReshuffleKeepTheBoardPlayable() {
        val e = GameEngine()
        e.loadLevel(1)
        // plant fills every open cell with stripes of 2, 3 and 4, so no swap can make a match.
        plant(e, bears = false)
        assertFalse(e.hasAnyMove())
        e.reshuffle()
        assertTrue(e.hasAnyMove())
        assertTrue(e.findMatches().isEmpty())
        for ((r, c) in e.cfg.blocked) assertEquals(-1, e.animal[r][c])
        e.loadLevel(2)
        plant(e, bears = true)
        assertTrue(e.hasAnyMove())
    }
}
