/*
 * Builds and caches LevelConfig values for levels 1 to LEVEL_COUNT, taking the first ten from the
 * fixed ORIGINAL table and generating the rest from a level-seeded Random. generate derives grid
 * size, species count and move budget from a difficulty fraction t, then draws a layout template
 * whose tpl* builder returns a pair of blocked cells and ice cells. It thins the blocked cells
 * until floodOk reports every free cell connected, filters ice against the final blocked set, and
 * sizes goals from the move budget. Cells are (row, column) pairs throughout.
 */
package com.tellavia.game

import kotlin.math.min
import kotlin.random.Random

/**
 * Pure-Kotlin level generator.
 * Levels 1-10 are fixed originals, levels 11-1000 are
 * procedurally generated (reachability-checked) from layout templates.
 */
object LevelGenerator {

    const val LEVEL_COUNT = 1000

    /**
     * Entries use the same positional order generate passes to LevelConfig: level, rows, columns,
     * moves, species, blocked cells, ice cells, goals. A Goal of type 0 names an animal index,
     * while type 1 uses animal -1, like the ice-count goals generate builds.
     */
    private val ORIGINAL: Map<Int, LevelConfig> = mapOf(
        1 to LevelConfig(1, 7, 7, 22, 6,
            listOf(0 to 2, 0 to 3, 0 to 4, 1 to 3, 4 to 0, 4 to 6, 5 to 0, 5 to 1,
                5 to 5, 5 to 6, 6 to 0, 6 to 1, 6 to 2, 6 to 4, 6 to 5, 6 to 6),
            emptyList(), listOf(Goal(0, 4, 8))),
        2 to LevelConfig(2, 8, 4, 20, 6, emptyList(), emptyList(), listOf(Goal(0, 1, 15))),
        3 to LevelConfig(3, 7, 7, 22, 6, emptyList(), emptyList(),
            listOf(Goal(0, 4, 12), Goal(0, 5, 12))),
        4 to LevelConfig(4, 7, 9, 24, 6,
            listOf(0 to 0, 0 to 7, 0 to 8, 1 to 8, 5 to 0, 6 to 0, 6 to 1, 6 to 8),
            emptyList(), listOf(Goal(0, 5, 13), Goal(0, 2, 13))),
        5 to LevelConfig(5, 9, 8, 25, 6,
            listOf(0 to 7, 2 to 0, 5 to 0, 3 to 7, 6 to 7, 8 to 0),
            emptyList(), listOf(Goal(0, 2, 20), Goal(0, 0, 20))),
        6 to LevelConfig(6, 9, 9, 33, 6,
            listOf(0 to 0, 0 to 8, 2 to 4, 3 to 2, 3 to 6, 8 to 0, 8 to 8, 4 to 3,
                4 to 4, 4 to 5, 5 to 3, 5 to 4, 5 to 5),
            emptyList(), listOf(Goal(0, 4, 50))),
        7 to LevelConfig(7, 9, 9, 30, 6,
            (0 until 9).map { it to 4 } + (0 until 4).map { 3 to it } + (5 until 9).map { 5 to it },
            emptyList(), listOf(Goal(0, 2, 26), Goal(0, 1, 26), Goal(0, 0, 26))),
        8 to LevelConfig(8, 8, 7, 26, 6,
            emptyList(), (2 until 5).flatMap { r -> (1 until 6).map { c -> r to c } },
            listOf(Goal(1, -1, 12))),
        9 to LevelConfig(9, 9, 9, 40, 6,
            listOf(0 to 4, 4 to 0, 4 to 8, 8 to 4),
            (1 until 8).flatMap { r -> (1 until 8).map { c -> r to c } },
            listOf(Goal(1, -1, 36))),
        10 to LevelConfig(10, 9, 9, 45, 6,
            listOf(0 to 0, 0 to 1, 0 to 2, 0 to 3, 0 to 5, 0 to 6, 0 to 7, 0 to 8,
                1 to 0, 1 to 1, 1 to 3, 1 to 5, 1 to 7, 2 to 1, 2 to 3, 2 to 5,
                2 to 7, 3 to 1, 3 to 3, 3 to 5, 3 to 7, 8 to 0, 8 to 8),
            (4 until 8).flatMap { r -> (0 until 9).map { c -> r to c } } +
                listOf(2 to 4, 3 to 2, 3 to 4, 3 to 5),
            listOf(Goal(1, -1, 30)))
    )

    /**
     * Keyed by the clamped level, so each level is built at most once and later calls return the
     * same instance.
     */
    private val cache = HashMap<Int, LevelConfig>()

    fun getLevel(level: Int): LevelConfig {
        // Out-of-range requests are clamped rather than rejected, so 0 yields level 1 and 1500
        // yields level 1000.
        val lv = level.coerceIn(1, LEVEL_COUNT)
        // The fixed table wins, so generate runs only for levels 11 through 1000.
        return cache.getOrPut(lv) { ORIGINAL[lv] ?: generate(lv) }
    }

    // ───────────────────────── generator ─────────────────────────

    private fun floodOk(h: Int, w: Int, blocked: Set<Pair<Int, Int>>): Boolean {
        // Seeds the search with the first free cell in row-major order; a fully blocked grid has
        // none and counts as not connected.
        val start = (0 until h).firstNotNullOfOrNull { r ->
            (0 until w).firstOrNull { c -> r to c !in blocked } ?.let { r to it }
        } ?: return false
        val seen = HashSet<Pair<Int, Int>>()
        val stack = ArrayDeque<Pair<Int, Int>>()
        seen.add(start); stack.add(start)
        while (stack.isNotEmpty()) {
            // Depth-first search with an explicit stack; visit order does not matter because only
            // the final reached set is used.
            val (r, c) = stack.removeLast()
            for ((dr, dc) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                val nr = r + dr; val nc = c + dc
                if (nr in 0 until h && nc in 0 until w &&
                    nr to nc !in blocked && nr to nc !in seen) {
                    seen.add(nr to nc); stack.add(nr to nc)
                }
            }
        }
        // The grid is connected exactly when the search reached every free cell. The count h*w
        // minus blocked.size holds because blocked is a set of in-grid cells; for example, a 7x7
        // grid with 5 blocked cells needs 44 reached.
        return seen.size == h * w - blocked.size
    }

    private fun tplPillars(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        // Pillar count grows with difficulty: at t=0.5 the bound is 3+2, giving 1 to 4 pillars,
        // and at t=1 it gives 1 to 7.
        val n = rng.nextInt(1, 3 + (5 * t).toInt())
        var attempts = 0
        while (blocked.size < n && attempts < 400) {
            attempts++
            val r = rng.nextInt(h); val c = rng.nextInt(w)
            // corners stay free
            if ((r == 0 || r == h - 1) && (c == 0 || c == w - 1)) continue
            if (r to c in blocked) continue
            // Rejects a cell at Manhattan distance 1 from an existing pillar, so pillars never
            // touch side-on; diagonal neighbours are still allowed.
            if (blocked.any { Math.abs(r - it.first) + Math.abs(c - it.second) <= 1 }) continue
            blocked.add(r to c)
        }
        return blocked to emptySet()
    }

    private fun tplBars(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val nb = rng.nextInt(1, 3 + (3 * t).toInt())
        // Holds both row and column indices, so a bar skips any index already taken by an earlier
        // bar of either orientation.
        val used = HashSet<Int>()
        for (i in 0 until nb) {
            val horizontal = rng.nextDouble() < 0.5
            // Up to 40 draws for an unused index; if all of them fail, the bar is dropped.
            for (attempt in 0 until 40) {
                if (horizontal) {
                    val r = rng.nextInt(1, h - 1)
                    if (r in used) continue
                    used.add(r)
                    // Two distinct random columns stay open in each bar, so the rows on either
                    // side remain linked.
                    val gaps = if (w > 2) (0 until w).shuffled(rng).take(min(2, w)).toSet() else emptySet()
                    for (c in 0 until w) if (c !in gaps) blocked.add(r to c)
                    break
                } else {
                    val c = rng.nextInt(1, w - 1)
                    if (c in used) continue
                    used.add(c)
                    val gaps = if (h > 2) (0 until h).shuffled(rng).take(min(2, h)).toSet() else emptySet()
                    for (r in 0 until h) if (r !in gaps) blocked.add(r to c)
                    break
                }
            }
        }
        return blocked to emptySet()
    }

    private fun tplCross(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val mr = h / 2; val mc = w / 2
        // "cross" is listed twice and so has half the weight; "tee" keeps only the horizontal bar
        // and "line" keeps only the vertical one.
        val variant = listOf("cross", "cross", "tee", "line")[rng.nextInt(4)]
        if (variant != "line") for (c in 0 until w) if (c != 0 && c != w - 1) blocked.add(mr to c)
        for (r in 0 until h) {
            // The vertical bar skips the edge rows and the crossing row, so a "line" layout leaves
            // the centre cell, (4, 4) on 9x9, free.
            if (r == mr || r == 0 || r == h - 1) continue
            if (variant == "cross" || variant == "line") blocked.add(r to mc)
        }
        return blocked to emptySet()
    }

    private fun outerRingGaps(h: Int, w: Int, rng: Random): Set<Pair<Int, Int>> {
        val gaps = HashSet<Pair<Int, Int>>()
        for (edge in 0 until 4) {
            // Each edge gets one or two openings with equal chance; two draws can hit the same
            // cell and merge into one gap.
            val ng = listOf(1, 1, 2, 2)[rng.nextInt(4)]
            repeat(ng) {
                when (edge) {
                    // The ranges 1 to w-2 and 1 to h-2 keep gaps off the corners.
                    0 -> if (w > 2) gaps.add(0 to rng.nextInt(1, w - 1))
                    1 -> if (w > 2) gaps.add(h - 1 to rng.nextInt(1, w - 1))
                    2 -> if (h > 2) gaps.add(rng.nextInt(1, h - 1) to 0)
                    else -> if (h > 2) gaps.add(rng.nextInt(1, h - 1) to w - 1)
                }
            }
        }
        return gaps
    }

    private fun tplBorder(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val gaps = outerRingGaps(h, w, rng)
        for (r in 0 until h) for (c in 0 until w) {
            val onRing = r == 0 || r == h - 1 || c == 0 || c == w - 1
            if (onRing && r to c !in gaps) blocked.add(r to c)
        }
        // A centre block appears only when t is above 0.35, and then in 60 percent of cases.
        if (t > 0.35 && rng.nextDouble() < 0.6) {
            val cr = h / 2; val cc = w / 2
            // Grids at least 7 on both sides get a 3x3 block around the centre, and smaller grids
            // get a single cell.
            val sz = if (minOf(h, w) >= 7) 1 else 0
            for (dr in -sz..sz) for (dc in -sz..sz) {
                val r = cr + dr; val c = cc + dc
                if (r in 0 until h && c in 0 until w && r !in listOf(0, h - 1) && c !in listOf(0, w - 1))
                    blocked.add(r to c)
            }
        }
        return blocked to emptySet()
    }

    private fun tplRings(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val gaps = outerRingGaps(h, w, rng)
        for (r in 0 until h) for (c in 0 until w) {
            val onRing = r == 0 || r == h - 1 || c == 0 || c == w - 1
            if (onRing && r to c !in gaps) blocked.add(r to c)
        }
        if (h >= 7 && w >= 7) {
            // The inner ring sits two cells in from every edge, leaving a one-cell corridor
            // between the rings; on 9x9 it spans rows and columns 2 to 6.
            val r0 = 2; val r1 = h - 3; val c0 = 2; val c1 = w - 3
            if (r0 <= r1 && c0 <= c1) {
                val innerGaps = HashSet<Pair<Int, Int>>()
                val ng = rng.nextInt(1, 3)
                repeat(ng) {
                    when (rng.nextInt(4)) {
                        0 -> innerGaps.add(r0 to rng.nextInt(c0, c1 + 1))
                        1 -> innerGaps.add(r1 to rng.nextInt(c0, c1 + 1))
                        2 -> innerGaps.add(rng.nextInt(r0, r1 + 1) to c0)
                        else -> innerGaps.add(rng.nextInt(r0, r1 + 1) to c1)
                    }
                }
                for (r in r0..r1) for (c in c0..c1) {
                    val onRing = r == r0 || r == r1 || c == c0 || c == c1
                    if (onRing && r to c !in innerGaps) blocked.add(r to c)
                }
            }
        }
        return blocked to emptySet()
    }

    private fun tplDiag(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val which = listOf("main", "anti", "double")[rng.nextInt(3)]
        for (r in 0 until h) for (c in 0 until w) {
            val onMain = r == c
            // The anti-diagonal is measured against the column count, so on non-square grids it
            // ends at column w-1 in row 0.
            val onAnti = r + c == w - 1
            // Even rows always keep their diagonal cell, and odd rows keep it 30 percent of the
            // time. The draw is made for every odd-row cell, on or off the diagonal, so it shifts
            // every later random value.
            val keep = r % 2 == 0 || rng.nextDouble() < 0.3
            if (keep) {
                if (which == "main" && onMain) blocked.add(r to c)
                else if (which == "anti" && onAnti) blocked.add(r to c)
                else if (which == "double" && (onMain || onAnti)) blocked.add(r to c)
            }
        }
        return blocked to emptySet()
    }

    private fun tplIslands(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        // Grids under six cells on either side fall back to scattered pillars.
        if (h < 6 || w < 6) return tplPillars(h, w, rng, t)
        val blocked = LinkedHashSet<Pair<Int, Int>>()
        val ir0 = rng.nextInt(1, maxOf(2, h / 3 + 1))
        // The bottom edge falls between max(top+1, h/2) and h-2, for example rows 4 to 7 on 9
        // rows, so the outline never touches the border.
        val ir1 = rng.nextInt(maxOf(ir0 + 1, h / 2), h - 1)
        val ic0 = rng.nextInt(1, maxOf(2, w / 3 + 1))
        val ic1 = rng.nextInt(maxOf(ic0 + 1, w / 2), w - 1)
        for (r in ir0..ir1) for (c in ic0..ic1)
            // The outline is closed, which cuts its interior off from the rest of the grid; the
            // reachability loop in generate then removes outline cells until it reopens.
            if (r == ir0 || r == ir1 || c == ic0 || c == ic1) blocked.add(r to c)
        val ice = LinkedHashSet<Pair<Int, Int>>()
        val inner = ArrayList<Pair<Int, Int>>()
        for (r in ir0 + 1 until ir1) for (c in ic0 + 1 until ic1) inner.add(r to c)
        if (inner.isNotEmpty()) {
            // Ice count runs from 1 to the smaller of the interior size and 5+6t, for example up
            // to 8 at t=0.5.
            val n = rng.nextInt(1, minOf(inner.size, 5 + (6 * t).toInt()) + 1)
            ice.addAll(inner.shuffled(rng).take(n))
        }
        return blocked to ice
    }

    private fun tplIceZones(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val ice = LinkedHashSet<Pair<Int, Int>>()
        val nb = rng.nextInt(1, 3)
        repeat(nb) {
            // Rectangle height is 2 to h/2 and never below 2; on 9 rows that is 2 to 4.
            val rh = rng.nextInt(2, maxOf(3, h / 2 + 1))
            val rw = rng.nextInt(2, maxOf(3, w / 2 + 1))
            val r0 = rng.nextInt(h - rh + 1)
            val c0 = rng.nextInt(w - rw + 1)
            for (dr in 0 until rh) for (dc in 0 until rw) ice.add((r0 + dr) to (c0 + dc))
        }
        return emptySet<Pair<Int, Int>>() to ice
    }

    private fun tplIceLines(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val ice = LinkedHashSet<Pair<Int, Int>>()
        val nb = rng.nextInt(1, 4)
        repeat(nb) {
            if (rng.nextDouble() < 0.5) {
                val r = rng.nextInt(h); val c0 = rng.nextInt(w)
                // Runs are 2 to 5 cells long but clipped at the grid edge, so a run starting in
                // the last column is a single cell.
                val ln = min(w - c0, rng.nextInt(2, 6))
                for (c in c0 until c0 + ln) ice.add(r to c)
            } else {
                val c = rng.nextInt(w); val r0 = rng.nextInt(h)
                val ln = min(h - r0, rng.nextInt(2, 6))
                for (r in r0 until r0 + ln) ice.add(r to c)
            }
        }
        return emptySet<Pair<Int, Int>>() to ice
    }

    private fun tplMixed(h: Int, w: Int, rng: Random, t: Double):
        Pair<Set<Pair<Int, Int>>, Set<Pair<Int, Int>>> {
        val blocked = tplPillars(h, w, rng, t).first
        val ice = LinkedHashSet<Pair<Int, Int>>()
        // The ice target grows with difficulty, from 2 to 5 at t=0 up to 2 to 10 at t=1.
        val target = rng.nextInt(2, 6 + (5 * t).toInt())
        var attempts = 0
        while (ice.size < target && attempts < 300) {
            attempts++
            val r = rng.nextInt(h); val c = rng.nextInt(w)
            if (r to c in blocked || r to c in ice) continue
            if (blocked.any { Math.abs(r - it.first) + Math.abs(c - it.second) <= 1 }) continue
            ice.add(r to c)
        }
        return blocked to ice
    }

    private fun generate(level: Int): LevelConfig {
        // Seeding from the level number makes each generated level come out the same on every
        // call.
        val rng = Random(level * 7919L + 13L)
        // t runs linearly from 0 at level 1 to 1 at level 1000; chapter is 0 for levels 1-100 and
        // 9 for 901-1000.
        val t = (level - 1) / 999.0
        val chapter = (level - 1) / 100

        val sizePool = listOf(7 to 7, 7 to 8, 8 to 7, 8 to 8, 8 to 9, 9 to 8, 9 to 9)
        // The base index follows t and is nudged by -1, 0, 0 or +1, then clamped. Level 500
        // (t≈0.4995, base 2) gets 7x8, 8x7 or 8x8, and level 1000 gets 9x8 or 9x9.
        val idx = ((sizePool.size - 1) * t).toInt() + listOf(-1, 0, 0, 1)[rng.nextInt(4)]
        val (h, w) = sizePool[idx.coerceIn(0, sizePool.size - 1)]
        // The move budget below adds area to the difficulty term: an 8x8 level 500 gets 18+17+15/6
        // = 37 moves, and a 9x9 level 1000 gets 18+35+5 = 58.
        val area = h * w

        // Level 500 gives 3+1 = 4 species; from chapter 7 on there is a 40 percent chance of one
        // extra species, capped at 6.
        val species = (3 + (t * 3.0).toInt() + if (chapter >= 7 && rng.nextDouble() < 0.4) 1 else 0).coerceIn(3, 6)

        // ── moves budget ──
        val steps = (18 + (35 * t).toInt() + (area - 49) / 6).coerceIn(15, 70)

        // ── layout (obstacles scale with difficulty) ──
        val pool = ArrayList<String>()
        // Duplicate entries weight the draw. "plain" matches no builder and falls to the else
        // branch, which gives an empty layout. Later chapters widen the pool, reaching 18 entries
        // from chapter 3.
        pool += listOf("plain", "plain", "pillars", "bars", "ice_lines", "ice_zones", "ice_zones")
        if (chapter >= 1) pool += listOf("cross", "cross", "border")
        if (chapter >= 2) pool += listOf("diag", "diag", "rings", "rings")
        if (chapter >= 3) pool += listOf("islands", "islands", "mixed", "mixed")
        val tpl = pool[rng.nextInt(pool.size)]
        val builder = when (tpl) {
            "pillars" -> ::tplPillars
            "bars" -> ::tplBars
            "cross" -> ::tplCross
            "diag" -> ::tplDiag
            "border" -> ::tplBorder
            "rings" -> ::tplRings
            "islands" -> ::tplIslands
            "ice_zones" -> ::tplIceZones
            "ice_lines" -> ::tplIceLines
            "mixed" -> ::tplMixed
            else -> { _: Int, _: Int, _: Random, _: Double ->
                LinkedHashSet<Pair<Int, Int>>() to LinkedHashSet<Pair<Int, Int>>()
            }
        }
        var (blocked, ice) = builder(h, w, rng, t)

        // cap obstacle density so there's always elbow room
        val maxBlocked = (area * 0.45).toInt()
        // At most 45 percent of cells may be blocked, for example 36 of 81 on 9x9; surplus cells
        // are dropped at random.
        if (blocked.size > maxBlocked) {
            val drop = blocked.shuffled(rng).take(blocked.size - maxBlocked)
            blocked = blocked - drop.toSet()
        }

        // reachability guarantee — all free tiles must stay connected
        var guard = 0
        // Each failed check removes a random third of the remaining blocked cells, at least one,
        // for up to 50 rounds.
        while (!floodOk(h, w, blocked) && guard < 50) {
            guard++
            val lst = blocked.toList()
            val k = maxOf(1, lst.size / 3)
            blocked = blocked - lst.shuffled(rng).take(k).toSet()
        }
        // Clearing every obstacle always passes floodOk, because the open grid is connected.
        if (!floodOk(h, w, blocked)) blocked = emptySet()

        // Runs once blocking is final, so no ice sits on or orthogonally beside a surviving
        // blocked cell.
        ice = ice.filter { cell ->
            cell !in blocked && blocked.none { Math.abs(cell.first - it.first) + Math.abs(cell.second - it.second) <= 1 }
        }.toSet()
        // Ice may cover at most 60 percent of the free cells; 64 cells with 10 blocked allow 32.
        val maxIce = (area - blocked.size) * 6 / 10
        if (ice.size > maxIce) ice = ice.shuffled(rng).take(maxIce).toSet()

        // ── goals: only realistically reachable counts ──
        val goalCount = if (t < 0.2) 1 else if (t < 0.55) 2 else 3
        // With the goalCount thresholds at t of 0.2 and 0.55, 37 moves give totalTarget 48 and
        // perGoal 24 for two goals.
        val totalTarget = maxOf(6, (steps * 1.3).toInt())
        val perGoal = maxOf(3, totalTarget / goalCount)
        // Ice goals are possible only from t=0.3 with at least five ice cells, and then each goal
        // slot takes one with 45 percent chance.
        val iceGoalChance = if (t < 0.3 || ice.size < 5) 0.0 else 0.45

        val goals = ArrayList<Goal>()
        val usedAnimals = HashSet<Int>()
        repeat(goalCount) {
            if (ice.isNotEmpty() && rng.nextDouble() < iceGoalChance) {
                // Asks for 50 to 75 percent of the ice, at least 3 and at most all of it, so 10
                // ice cells give 5 to 7.
                val n = (ice.size * (0.5 + rng.nextDouble() * 0.25)).toInt().coerceIn(3, ice.size)
                goals.add(Goal(type = 1, animal = -1, count = n))
            } else {
                // Prefers animals not used by an earlier goal, so collection goals name different
                // species.
                val candidates = (0 until species).filter { it !in usedAnimals }
                val animal = (candidates.ifEmpty { (0 until species).toList() }).let { it[rng.nextInt(it.size)] }
                usedAnimals.add(animal)
                // perGoal 24 scaled by 0.75 to 1.25 gives 18 to 30.
                val n = (perGoal * (0.75 + rng.nextDouble() * 0.5)).toInt().coerceIn(3, 120)
                goals.add(Goal(type = 0, animal = animal, count = n))
            }
        }
        // safety: total objective never exceeds what the budget can plausibly deliver
        val maxTotal = steps * 7
        // Goals may total at most seven per move. With 18 moves the cap is 126, so a sum of 150
        // scales by 0.84 and a goal of 50 becomes 42; each goal keeps at least 3.
        val sum = goals.sumOf { it.count }
        if (sum > maxTotal) {
            val scale = maxTotal.toDouble() / sum
            for (i in goals.indices) {
                val g = goals[i]
                goals[i] = Goal(g.type, g.animal, maxOf(3, (g.count * scale).toInt()))
            }
        }

        return LevelConfig(
            level, h, w, steps,
            species,
            blocked.toList(),
            ice.toList(),
            goals
        )
    }
}
