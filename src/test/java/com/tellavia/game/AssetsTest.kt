/*
 * Checks that pictures load from the packed pic2 assets through Bitmaps, which hands back the same
 * bitmap for a name and for a name with a scaled width, and that SoundManager.preload gives every
 * sound effect a nonzero pool id.
 */
package com.tellavia.game

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bitmapsDecodeEveryPictureAtItsOwnSizeOnceAndScaleToFit() {
        val names = GameView.ANIMALS.toList() + listOf("brick.png", "ice.png", "frame.png", "bg.png", "fruit.png",
            "star.png", "ok.png", "exit.png", "replay.png", "next.png", "successtest1.png", "failBoard.png")
        for (n in names) {
            // In a PNG header, bytes 16 to 23 hold the width and then the height as big-endian
            // ints, which is ByteBuffer's default order.
            val header = ByteBuffer.wrap(app.assets.open("pic2/$n").use { it.readNBytes(24) })
            val bmp = Bitmaps.get(app, n)!!
            assertEquals(n, listOf(header.getInt(16), header.getInt(20)), listOf(bmp.width, bmp.height))
            assertSame(bmp, Bitmaps.get(app, n))
        }
        // An unknown name gives null rather than throwing.
        assertNull(Bitmaps.get(app, "missing.png"))
        val next = Bitmaps.scaled(app, "next.png", 48)!!
        assertEquals(listOf(48, 24), listOf(next.width, next.height))
        assertSame(next, Bitmaps.scaled(app, "next.png", 48))
    }

    @Test fun soundManagerPreloadsEveryEffect() {
        val sound = SoundManager(app)
        sound.preload()
        val ids = peek<Map<String, Int>>(sound, "ids")
        // Eighteen effects are expected, and under AssetSoundPool a 0 id would mean a load that
        // was never recorded.
        assertEquals(18, ids.size)
        assertTrue(ids.toString(), ids.values.all { it != 0 })
    }
}
