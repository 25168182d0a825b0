/*
 * One move between two row-column positions, carrying a refill flag.
 */
package com.tellavia.game

data class FallMove(val fromRow: Int, val fromCol: Int, val toRow: Int, val toCol: Int, val refill: Boolean)
