/*
 * Keeps the progress in SharedPreferences: the highest unlocked level and a star count per level
 * under "star_<level>". Until init runs, reads return defaults (1 and 0) and writes are dropped.
 */
package com.tellavia.game

import android.content.Context
import android.content.SharedPreferences

/**
 * 存档：已解锁的最高关 / 各关星级。
 */
object SaveStore {
    private const val PREFS = "tellavia_save"
    private const val KEY_HIGHEST = "highest"
    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        if (sp == null) sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 已解锁的最高关卡（默认 1，上限 1000）。 */
    var highest: Int
        get() = sp?.getInt(KEY_HIGHEST, 1) ?: 1
        set(v) { sp?.edit()?.putInt(KEY_HIGHEST, v.coerceIn(1, LevelGenerator.LEVEL_COUNT))?.apply() }

    /** 读取某关的星级（1~3，0 表示未通关）。 */
    fun stars(level: Int): Int = sp?.getInt("star_$level", 0) ?: 0

    /** 记录某关胜利的星级，并解锁下一关。 */
    fun onWin(level: Int, score: Int, stars: Int) {
        val prev = stars(level)
        // Stars only ever rise; replaying a level for fewer stars keeps the old count.
        if (stars > prev) setStar(level, stars)
        // Only winning the current highest level unlocks the next one; for level 1000 the value
        // 1001 is clamped back to 1000 by the setter.
        if (level >= highest) {
            highest = level + 1
        }
    }

    fun setStar(level: Int, s: Int) {
        sp?.edit()?.putInt("star_$level", s.coerceIn(1, 3))?.apply()
    }
}
