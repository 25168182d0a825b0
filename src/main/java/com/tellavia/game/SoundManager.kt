/*
 * Plays looping background music through one MediaPlayer and short effects through a SoundPool,
 * all from assets under sound/. Effect ids are loaded on first use or by preload and cached by
 * name. An id of 0 means unavailable, and play skips it. Only one music track exists at a time.
 * release frees both players, after which effects are silent.
 */
package com.tellavia.game

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/**
 * 音频管理。
 * bgm 用 MediaPlayer，短音用 SoundPool。
 */
class SoundManager(private val ctx: Context) {
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    private var bgm: MediaPlayer? = null
    private var bgmFile = ""

    /**
     * If building the pool throws, pool stays null and every effect is silent.
     */
    init { pool = try {
        SoundPool.Builder().setMaxStreams(10).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
    } catch (e: Exception) { null } }

    fun preload() {
        for (n in listOf("click.bubble", "click_common_button", "eliminate1", "eliminate2", "eliminate3",
            "eliminate4", "eliminate5", "eliminate6", "eliminate7", "eliminate8",
            "good", "great", "amazing", "excellent", "unbelievable", "ice_break",
            "money", "board")) id(n)
    }

    /**
     * Only successful loads are cached, so a missing asset is retried on each call and keeps
     * returning 0.
     */
    private fun id(name: String): Int {
        ids[name]?.let { return it }
        val p = pool ?: return 0
        return try { val sid = ctx.assets.openFd("sound/$name.ogg").use { p.load(it, 1) }; ids[name] = sid; sid } catch (e: Exception) { 0 }
    }

    fun play(name: String) {
        val sid = id(name)
        if (sid != 0) pool?.play(sid, 0.9f, 0.9f, 1, 0, 1.0f)
    }

    /** which: 0=主界面，其他=游戏界面 */
    fun playBgm(which: Int) {
        val file = if (which == 0) "WorldSceneBGM.ogg" else "GameSceneBGM.ogg"
        // If the same track is already playing it is kept, so onResume does not restart the music
        // from the beginning.
        if (bgm?.isPlaying == true && bgmFile == file) return
        releaseBgm()
        try {
            val mp = MediaPlayer()
            ctx.assets.openFd("sound/$file").use { afd -> mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
            mp.isLooping = true
            mp.setVolume(0.5f, 0.5f)
            mp.prepare()
            mp.start()
            bgm = mp; bgmFile = file
        } catch (e: Exception) { bgm = null }
    }

    /**
     * Errors from stop or release are swallowed so bgm is always cleared.
     */
    fun releaseBgm() { bgm?.apply { try { stop(); release() } catch (_: Exception) {} }; bgm = null }
    fun release() { releaseBgm(); pool?.release(); pool = null }
}
