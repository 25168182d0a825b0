/*
 * Decodes images from the pic2 asset folder once and shares them through one process-wide map,
 * keyed by path for originals and path plus size for scaled copies, which scaled derives from get.
 */
package com.tellavia.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

object Bitmaps {
    private val cache = ConcurrentHashMap<String, Bitmap>()

    fun get(ctx: Context, name: String): Bitmap? {
        val key = "pic2/$name"
        cache[key]?.let { return it }
        val bmp = try {
            ctx.assets.open("pic2/$name").use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
        // ConcurrentHashMap rejects null values, so a missing or undecodable asset is not cached
        if (bmp == null) return null
        // If another thread cached this key first, its bitmap wins so callers share one instance.
        return cache.putIfAbsent(key, bmp) ?: bmp
    }

    fun scaled(ctx: Context, name: String, size: Int): Bitmap? {
        val key = "pic2/$name@$size"
        cache[key]?.let { return it }
        val src = get(ctx, name) ?: return null
        // Fits the longer side to size: 200x100 at size 50 gives scale 0.25, so 50x25.
        val scale = min(size.toFloat() / src.width, size.toFloat() / src.height).coerceAtLeast(0.01f)
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createScaledBitmap(src, w, h, true)
        cache[key] = bmp
        return bmp
    }

    fun clear() {
        cache.values.forEach { it.recycle() }
        cache.clear()
    }
}
