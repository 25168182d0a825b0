/*
 * One level's board size, step limit, species, blocked and ice (row, column) cells, and goals.
 */
package com.tellavia.game

data class LevelConfig(val level: Int, val h: Int, val w: Int, val steps: Int, val species: Int,
    val blocked: List<Pair<Int,Int>>, val ice: List<Pair<Int,Int>>, val goals: List<Goal>)
