/*
 * The app's start under Robolectric: launches MainActivity from the manifest's launcher intent,
 * taps the tile of level 1 where LevelSelectView draws it, and opens the GameActivity it starts.
 * Run it with the start command in README.md.
 */
package com.tellavia.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher intent of ${app.packageName} (${app.applicationInfo.loadLabel(app.packageManager)}): ${launch.component?.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val select = content(main)
        println("MainActivity shows ${select.javaClass.simpleName} (${select.width}x${select.height})")
        assertTrue(select is LevelSelectView)

        tapTile(select, 0)
        println("Tapped the tile of level 1")

        val started = shadowOf(main).nextStartedActivity
        println("Started ${started.component?.className} with level=${started.getIntExtra("level", 0)}")
        val game = Robolectric.buildActivity(GameActivity::class.java, started).setup().get()
        val board = content(game) as GameView
        println("GameActivity shows GameView on level ${board.currentLevel()}, ${board.engineRef().steps} steps")
        assertEquals(1, board.currentLevel())
    }
}
