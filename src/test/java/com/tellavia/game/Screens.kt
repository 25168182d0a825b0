/*
 * Test helpers that drive the screens as a player does: taps at the places the views draw things,
 * draws that move GameView's animation on, and a look at what was drawn and played.
 */
package com.tellavia.game

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.SoundPool
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

fun content(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

fun tap(v: View, x: Float, y: Float) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
}

/** Draws the view once and returns what it drew. */
fun render(v: View): ShadowCanvas = Canvas().also { v.draw(it) }.let { Shadow.extract(it) }

fun texts(v: View): List<String> = render(v).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }

@Suppress("UNCHECKED_CAST")
fun <T> peek(o: Any, name: String): T = o.javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(o) as T }

/** Forgets SaveStore's preferences object, as a new process would. */
fun resetSave() = SaveStore::class.java.getDeclaredField("sp").let { it.isAccessible = true; it.set(null, null) }

/** Taps the centre of a level tile on LevelSelectView's page, slot 0..39, as onDraw places it. */
fun tapTile(v: View, slot: Int) {
    val w = v.width.toFloat(); val h = v.height.toFloat()
    val cell = minOf(w * 0.155f, h * 0.072f)
    val gx = (w - (5 * cell + 4 * w * 0.025f)) / 2f
    tap(v, gx + (slot % 5) * (cell + w * 0.025f) + cell / 2f, h * 0.15f + (slot / 5) * (cell + h * 0.012f) + cell / 2f)
}

/** Taps LevelSelectView's next-page button, or its previous-page one. */
fun tapPageButton(v: View, next: Boolean) = tap(v, v.width * (if (next) 0.72f else 0.28f), v.height * 0.9775f)

/** Taps the centre of a board cell where GameView last laid it out. */
fun tapCell(v: GameView, r: Int, c: Int) {
    render(v)
    val px = peek<Float>(v, "cellPx")
    tap(v, peek<Float>(v, "originX") + (c + 0.5f) * px, peek<Float>(v, "originY") + (r + 0.5f) * px)
}

fun phase(v: GameView): String = peek<Any>(v, "phase").toString()

/** Waits out the current animation phase and draws, which moves GameView on by one phase. */
fun advance(v: GameView) { Thread.sleep(330); render(v) }

/** Draws until the move has ended, and returns the phase it ended in. */
fun settle(v: GameView): String {
    repeat(100) { if (phase(v) == "IDLE" || phase(v) == "POPUP") return phase(v); advance(v) }
    error("the move never ended")
}

/**
 * A board with no match and no move: 2, 3 and 4 in diagonal stripes. With [bears], bears (1) stand
 * at (0,0), (0,1) and (1,2), so swapping (1,2) with (0,2) makes three in row 0.
 */
fun plant(e: GameEngine, bears: Boolean) {
    for (r in 0 until e.h) for (c in 0 until e.w) if (e.animal[r][c] != -1) e.animal[r][c] = (2 * r + c) % 3 + 2
    if (bears) { e.animal[0][0] = 1; e.animal[0][1] = 1; e.animal[1][2] = 1 }
}

/** Taps a swap that makes a match, after a reshuffle if the board has none. */
fun move(v: GameView) {
    val e = v.engineRef()
    if (!e.hasAnyMove()) e.reshuffle()
    for (r in 0 until e.h) for (c in 0 until e.w) for ((r2, c2) in listOf(r to c + 1, r + 1 to c)) {
        if (r2 >= e.h || c2 >= e.w || e.animal[r][c] < 0 || e.animal[r2][c2] < 0) continue
        val a = e.animal[r][c]; e.animal[r][c] = e.animal[r2][c2]; e.animal[r2][c2] = a
        val m = e.findMatches().isNotEmpty()
        e.animal[r2][c2] = e.animal[r][c]; e.animal[r][c] = a
        if (m) { tapCell(v, r, c); tapCell(v, r2, c2); return }
    }
}

/** Counts every goal as done, so that the next move that ends wins. */
fun meetGoals(e: GameEngine) {
    for (g in e.getGoals()) if (g.type == 1) e.iceNum = g.count else e.animalNum[g.animal] = g.count
}

/** Lets the host's MediaPlayer play the packed music, naming each source by its asset offset. */
fun hostAudio() {
    DataSource.setFileDescriptorTransform { _, offset -> "sound@$offset" }
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
}

fun asset(ctx: Context, name: String): String = ctx.assets.openFd("sound/$name").use { "sound@" + it.startOffset }

fun sounds(a: Activity): SoundManager = peek(a, "sound")

fun played(a: Activity, name: String): Boolean =
    Shadow.extract<AssetSoundPool>(peek<SoundPool>(sounds(a), "pool")).wasPathPlayed(asset(a, "$name.ogg"))

/** Whether the activity's music player is playing the named track. */
fun playing(a: Activity, name: String): Boolean = peek<MediaPlayer?>(sounds(a), "bgm")?.let {
    val p = Shadow.extract<ShadowMediaPlayer>(it)
    p.isReallyPlaying && p.dataSource == DataSource.toDataSource(asset(a, name))
} ?: false
