/*
 * Wraps a list of FallMove entries as one value with value equality.
 */
package com.tellavia.game

data class FallResult(val moves: List<FallMove>)
