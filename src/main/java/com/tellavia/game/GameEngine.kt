/*
 * Holds one match-three board and the rules that change it. loadLevel fills the animal grid from a
 * LevelConfig so that no row or column starts with three of a kind. trySwap accepts only an
 * adjacent swap that creates a match, and it spends a step. findMatches, eliminate and
 * fallAndRefill clear runs, count them in animalNum, iceNum and score, and close the gaps.
 * hasAnyMove and reshuffle keep the board playable, and goalRemaining, isWin and stars read the
 * shared counters.
 */
package com.tellavia.game

import kotlin.math.abs
import kotlin.random.Random

class GameEngine {
    lateinit var cfg: LevelConfig; var h = 0; var w = 0; var species = 6
    // Cell values: -1 blocked, -2 cleared, >= 0 animal type
    var animal = arrayOf<IntArray>(); var ice = arrayOf<BooleanArray>()
    /**
     * animalNum counts cleared animals by type and iceNum counts melted ice cells; goalRemaining
     * reads both.
     */
    var steps = 0; var score = 0; var animalNum = IntArray(6); var iceNum = 0
    var finished = false; var won = false

    fun loadLevel(level: Int) {
        cfg = LevelGenerator.getLevel(level); h = cfg.h; w = cfg.w; species = cfg.species
        steps = cfg.steps; score = 0; animalNum = IntArray(6); iceNum = 0; finished = false; won = false
        animal = Array(h) { IntArray(w) }; ice = Array(h) { BooleanArray(w) }
        // Blocked cells are marked first so the fill loop below skips them.
        for ((r, c) in cfg.blocked) animal[r][c] = -1
        val rng = Random(System.nanoTime())
        for (r in 0 until h) for (c in 0 until w) {
            if (animal[r][c] == -1) continue
            var a: Int
            // The grid fills row by row, so only the two cells to the left and the two above are
            // already set. A pick that would make three with either pair is drawn again.
            do {
                a = pickAnimal(rng)
            } while ((c >= 2 && animal[r][c - 1] == a && animal[r][c - 2] == a) || (r >= 2 && animal[r - 1][c] == a && animal[r - 2][c] == a))
            animal[r][c] = a
        }
        // Ice is never placed on a blocked cell.
        for ((r, c) in cfg.ice) if (animal[r][c] != -1) ice[r][c] = true
    }

    // Favours animals that are collection goals
    private fun pickAnimal(rng: Random): Int {
        val targets = cfg.goals.filter { it.type == 0 }.map { it.animal }
        // With goals for animals 2 and 4, each is forced 22.5% of the time, and each can still
        // come from the uniform fallback.
        if (targets.isNotEmpty() && rng.nextDouble() < 0.45) return targets[rng.nextInt(targets.size)]
        return rng.nextInt(species)
    }

    fun trySwap(a: Cell, b: Cell): Boolean {
        if (a == b) return false
        if (abs(a.r - b.r) + abs(a.c - b.c) != 1) return false
        if (animal[a.r][a.c] < 0 || animal[b.r][b.c] < 0) return false
        swapCells(a, b)
        // The swap is undone when no match appears anywhere, so a failed swap never costs a step.
        if (findMatches().isEmpty()) { swapCells(a, b); return false }
        steps--; return true
    }

    private fun swapCells(a: Cell, b: Cell) { val t = animal[a.r][a.c]; animal[a.r][a.c] = animal[b.r][b.c]; animal[b.r][b.c] = t }

    fun findMatches(): List<Cell> {
        val out = mutableSetOf<Cell>()
        // Each row is split into maximal runs of one non-negative value, and runs of three or more
        // are kept. The set holds a cell that lies in both a row run and a column run only once.
        for (r in 0 until h) { var c = 0; while (c < w) { val v = animal[r][c]; if (v < 0) { c++; continue }; var e = c; while (e + 1 < w && animal[r][e + 1] == v) e++; if (e - c + 1 >= 3) for (k in c..e) out.add(Cell(r, k)); c = e + 1 } }
        for (c in 0 until w) { var r = 0; while (r < h) { val v = animal[r][c]; if (v < 0) { r++; continue }; var e = r; while (e + 1 < h && animal[e + 1][c] == v) e++; if (e - r + 1 >= 3) for (k in r..e) out.add(Cell(k, c)); r = e + 1 } }
        return out.toList()
    }

    fun eliminate(cells: List<Cell>) {
        for (c in cells) {
            val v = animal[c.r][c.c]
            // Only animals add to score and animalNum, but ice melts even on a cell that is
            // already cleared.
            if (v >= 0) { animal[c.r][c.c] = -2; animalNum[v]++; score++ }
            if (ice[c.r][c.c]) { ice[c.r][c.c] = false; iceNum++ }
        }
    }

    // Per column, compacts each segment between blocked cells downward and refills its top
    fun fallAndRefill(): FallResult {
        val moves = mutableListOf<FallMove>()
        // Reads come from the snapshot, so cells written during the pass do not change what is
        // read.
        val old = Array(h) { animal[it].copyOf() }
        val rng = Random(System.nanoTime())
        for (c in 0 until w) {
            var segStart = 0
            for (r in 0..h) {
                // Row h acts as a wall below the grid, so the bottom segment is also processed.
                val wall = r == h || old[r][c] == -1
                if (wall) {
                    // For example, a segment holding [A, -2, B, -2] from top to bottom moves B
                    // from row 2 to 3 and A from 0 to 2, then refills rows 1 and 0.
                    var write = r - 1
                    for (rr in r - 1 downTo segStart) {
                        val v = old[rr][c]
                        if (v >= 0) {
                            if (write != rr) {
                                animal[write][c] = v
                                animal[rr][c] = -2
                                moves.add(FallMove(rr, c, write, c, false))
                            }
                            write--
                        }
                    }
                    for (rr in write downTo segStart) {
                        val v = pickAnimal(rng)
                        animal[rr][c] = v
                        // A refill is recorded with source row -1 and its flag set.
                        moves.add(FallMove(-1, c, rr, c, true))
                    }
                    segStart = r + 1
                }
            }
        }
        return FallResult(moves)
    }

    fun hasAnyMove(): Boolean {
        for (r in 0 until h) for (c in 0 until w) {
            if (animal[r][c] < 0) continue
            // Only right and down neighbours are tested, which still covers every adjacent pair;
            // the board is restored after each test.
            if (c + 1 < w && animal[r][c + 1] >= 0) { swapCells(Cell(r,c), Cell(r,c+1)); val m = findMatches().isNotEmpty(); swapCells(Cell(r,c), Cell(r,c+1)); if (m) return true }
            if (r + 1 < h && animal[r + 1][c] >= 0) { swapCells(Cell(r,c), Cell(r+1,c)); val m = findMatches().isNotEmpty(); swapCells(Cell(r,c), Cell(r+1,c)); if (m) return true }
        }
        return false
    }

    fun reshuffle() {
        // Every cell that is not blocked is redrawn, cleared ones included, with no goal bias,
        // until some move exists.
        do {
            val rng = Random(System.nanoTime())
            for (r in 0 until h) for (c in 0 until w) { if (animal[r][c] == -1) continue
                var a: Int; do { a = rng.nextInt(species) } while ((c >= 2 && animal[r][c-1] == a && animal[r][c-2] == a) || (r >= 2 && animal[r-1][c] == a && animal[r-2][c] == a))
                animal[r][c] = a
            }
        } while (!hasAnyMove())
    }

    /**
     * Type 1 goals count ice and other types count their animal; the result is clamped at zero.
     */
    fun goalRemaining(): List<Int> = cfg.goals.map { g -> val cur = if (g.type == 1) iceNum else animalNum[g.animal]; (g.count - cur).coerceAtLeast(0) }
    fun isWin(): Boolean = goalRemaining().all { it == 0 }
    /**
     * A score of 20 gives two stars and 51 gives three.
     */
    fun stars(): Int = when { score < 20 -> 1; score <= 50 -> 2; else -> 3 }
    fun getGoals(): List<Goal> = cfg.goals
}
