/*
 * Immutable pair of ints r and c, with value-based equality and hashing.
 */
package com.tellavia.game

data class Cell(val r: Int, val c: Int)
