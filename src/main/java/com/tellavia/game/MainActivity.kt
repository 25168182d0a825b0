/*
 * Serves as the level-select screen. It opens SaveStore before anything reads it, goes fullscreen,
 * and creates one SoundManager that it shares with LevelSelectView. When a level is chosen, it
 * starts GameActivity with the level in the "level" extra. onResume restarts the world music and
 * redraws so that progress from a finished game shows.
 */
package com.tellavia.game

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager

class MainActivity : Activity() {
    private lateinit var view: LevelSelectView
    private lateinit var sound: SoundManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the view draws, because SaveStore returns defaults until it is
        // initialised.
        SaveStore.init(this)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // 沉浸式全屏
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        sound = SoundManager(this)
        sound.preload()
        sound.playBgm(0)

        view = LevelSelectView(this, sound)
        view.onLevelSelected = { lv ->
            val i = Intent(this, GameActivity::class.java)
            i.putExtra("level", lv)
            startActivity(i)
        }
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        // 回到主界面播放世界 BGM（GameActivity 结束后也会回到这里）
        sound.playBgm(0)
        // The redraw picks up any new highest level and stars written while the game was running.
        view.invalidate()
    }

    override fun onDestroy() {
        super.onDestroy()
        sound.release()
    }
}
