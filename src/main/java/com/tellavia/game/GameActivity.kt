/*
 * Runs one level full screen: the level comes from the launch intent clamped to 1..1000, SaveStore
 * and a preloaded SoundManager are set up before the GameView, and the view's exit, next-level and
 * retry callbacks finish the activity or reload the level in place.
 */
package com.tellavia.game

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import kotlin.math.min

class GameActivity : Activity() {
    private lateinit var gameView: GameView
    private lateinit var sound: SoundManager
    private var level = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        level = intent.getIntExtra("level", 1).coerceIn(1, LevelGenerator.LEVEL_COUNT)
        SaveStore.init(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        sound = SoundManager(this)
        sound.preload()
        sound.playBgm(1)
        gameView = GameView(this, level, sound)
        gameView.onExit = { finish() }
        // Caps at 1000, so from level 1000 this reloads 1000 again.
        gameView.onNextLevel = {
            level = min(LevelGenerator.LEVEL_COUNT, level + 1)
            gameView.reloadLevel(level)
        }
        gameView.onRetry = {
            gameView.reloadLevel(level)
        }
        setContentView(gameView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the sound manager shared with the view.
        sound.release()
    }
}
