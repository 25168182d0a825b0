/*
 * Test stand-in for the device's sound loading. Robolectric's SoundPool gives id 0 to a sound loaded
 * from an AssetFileDescriptor, the way SoundManager loads its effects; this shadow loads it through
 * ShadowSoundPool under the name "sound@<offset in the packed assets>", so it gets an id and its
 * plays are recorded.
 */
package com.tellavia.game

import android.media.SoundPool
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

@Implements(SoundPool::class)
class AssetSoundPool : ShadowSoundPool() {
    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int =
        load("sound@$offset", priority)
}
