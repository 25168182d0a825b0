/*
 * Level objective: count animals of one type cleared, or ice melted when type is 1.
 */
package com.tellavia.game

data class Goal(val type: Int, val animal: Int, val count: Int)
