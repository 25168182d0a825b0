/*
 * Checks LevelGenerator.getLevel: the fixed configs of levels 1 and 10; that levels 11 to 1000
 * come out equal when generated again after its private cache is cleared; that their open cells
 * form one connected area with no ice beside a block; and that out-of-range numbers clamp.
 */
package com.tellavia.game

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelGeneratorTest {
    @Test fun levelsOneToTenComeFromTheFixedTable() {
        val one = LevelGenerator.getLevel(1)
        assertEquals(listOf(7, 7, 22, 16), listOf(one.h, one.w, one.steps, one.blocked.size))
        assertEquals(listOf(Goal(0, 4, 8)), one.goals)
        val ten = LevelGenerator.getLevel(10)
        assertEquals(listOf(9, 9, 45, 23, 40), listOf(ten.h, ten.w, ten.steps, ten.blocked.size, ten.ice.size))
        assertEquals(listOf(Goal(1, -1, 30)), ten.goals)
    }

    @Test fun generatedLevelsAreTheSameOnEveryCallConnectedAndKeepIceAwayFromBlocks() {
        val cache = LevelGenerator::class.java.getDeclaredField("cache").apply { isAccessible = true }
        val first = (11..1000).map { LevelGenerator.getLevel(it) }
        (cache.get(LevelGenerator) as HashMap<*, *>).clear()
        for (cfg in first) {
            assertEquals(cfg, LevelGenerator.getLevel(cfg.level))
            val blocked = cfg.blocked.toSet()
            val free = (0 until cfg.h).flatMap { r -> (0 until cfg.w).map { r to it } }.filter { it !in blocked }
            // This is a flood fill from the first open cell over its four neighbours; if it
            // reaches every open cell, none is cut off.
            val seen = hashSetOf(free.first()); val todo = ArrayDeque(seen)
            while (todo.isNotEmpty()) {
                val (r, c) = todo.removeLast()
                for (n in listOf(r + 1 to c, r - 1 to c, r to c + 1, r to c - 1)) if (n in free && seen.add(n)) todo.add(n)
            }
            assertEquals("level ${cfg.level}", free.size, seen.size)
            // A Manhattan distance of at most 1 covers the block's own cell and its four
            // neighbours.
            for (i in cfg.ice) assertTrue(blocked.none { abs(it.first - i.first) + abs(it.second - i.second) <= 1 })
        }
    }

    @Test fun outOfRangeLevelsClamp() {
        // assertSame shows that level 0 clamps to 1 and returns the very same cached object.
        assertSame(LevelGenerator.getLevel(1), LevelGenerator.getLevel(0))
        assertEquals(1000, LevelGenerator.getLevel(1500).level)
    }
}
