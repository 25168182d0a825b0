/*
 * Draws a paged grid of the 1000 levels, 40 to a page, and turns taps into page changes or a level
 * choice. onDraw reads SaveStore.highest and SaveStore.stars on every pass. Unlocked levels show
 * the fruit image, the level number, a star row and, on the highest one, a frame. Locked levels
 * show as dim tiles. onTouchEvent rebuilds the same button and grid geometry from the view size to
 * hit-test a tap, so the layout factors in both methods must stay identical. page is the only
 * state the two methods share.
 */
package com.tellavia.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * 主界面 = 关卡选择（1000 关）。5 列 x 8 行分页，点选关卡 -> 进入游戏。
 */
class LevelSelectView(context: Context, private val sound: SoundManager) : View(context) {

    /**
     * Receives the 1-based level number; if it is null, a tap on an unlocked level still plays the
     * click but opens nothing.
     */
    var onLevelSelected: ((Int) -> Unit)? = null

    /**
     * Zero-based page index, kept within 0..pageCount()-1 by the button handlers; it lives only as
     * long as this view.
     */
    private var page = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; isFakeBoldText = true
    }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(150, 150, 150) }
    /**
     * ARGB value whose 0x99 alpha makes locked tiles a translucent dark overlay on the background.
     */
    private val lockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99333333.toInt() }

    private val cols = 5
    private val rows = 8
    private val perPage = cols * rows

    /**
     * Ceiling division of 1000 levels by 40 per page: (1000 + 39) / 40 = 25 pages.
     */
    private fun pageCount() = (LevelGenerator.LEVEL_COUNT + perPage - 1) / perPage

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // 背景
        Bitmaps.get(context, "bg.png")?.let {
            canvas.drawBitmap(it, null, RectF(0f, 0f, w, h), paint)
        } ?: canvas.drawColor(Color.rgb(135, 206, 235))

        // 标题
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = h * 0.05f
        canvas.drawText("消消乐", w / 2f, h * 0.07f, textPaint)
        textPaint.textSize = h * 0.028f
        canvas.drawText("1000 个关卡等你挑战", w / 2f, h * 0.115f, textPaint)

        // 已解锁进度
        smallPaint.textAlign = Paint.Align.LEFT
        smallPaint.textSize = h * 0.03f
        val highest = SaveStore.highest
        canvas.drawText("已解锁至第 $highest 关", w * 0.04f, h * 0.065f, smallPaint)

        // 关卡格子网格
        val cell = minOf(w * 0.155f, h * 0.072f)
        // The tile side is the smaller of 15.5% of the width and 7.2% of the height, so all 8 rows
        // fit; on a 1080x1920 view that is min(167.4, 138.24) = 138.24.
        val gapX = w * 0.025f
        val gapY = h * 0.012f
        val gridW = cols * cell + (cols - 1) * gapX
        // The grid is centered horizontally and its top is fixed at 15% of the height.
        val gx = (w - gridW) / 2f
        val gy = h * 0.15f

        for (idx in 0 until perPage) {
            // Page 2, slot 0 gives level 2*40+0+1 = 81; the last page holds levels 961..1000 and
            // is exactly full.
            val lv = page * perPage + idx + 1
            if (lv > LevelGenerator.LEVEL_COUNT) break
            val r = idx / cols
            val c = idx % cols
            val x = gx + c * (cell + gapX)
            val y = gy + r * (cell + gapY)
            val rect = RectF(x, y, x + cell, y + cell)
            // The highest unlocked level counts as playable.
            val unlocked = lv <= highest

            if (unlocked) {
                // 水果图作为格子底
                Bitmaps.get(context, "fruit.png")?.let {
                    val pad = cell * 0.06f
                    canvas.drawBitmap(it, null, RectF(x + pad, y + pad, x + cell - pad, y + cell - pad), paint)
                }
                // 关卡数字
                smallPaint.textAlign = Paint.Align.CENTER
                smallPaint.textSize = cell * 0.28f
                canvas.drawText("$lv", x + cell / 2f, y + cell * 0.86f, smallPaint)
                // 最高关描边
                if (lv == highest) Bitmaps.get(context, "frame.png")?.let {
                    canvas.drawBitmap(it, null, rect, paint)
                }
                // 星级显示
                val stars = SaveStore.stars(lv)
                // A star count of 0 means not cleared, so no row is drawn; otherwise three stars
                // are centered, and those past the earned count are dimmed, e.g. 2 stars dims only
                // the third.
                if (stars > 0) {
                    val s = cell * 0.16f
                    val starX = x + (cell - s * 3) / 2f
                    for (i in 0 until 3) {
                        Bitmaps.get(context, "star.png")?.let {
                            // Copies the paint so the lowered alpha does not leak into the shared
                            // paint used for later bitmaps.
                            val starPaint = Paint(paint); if (i >= stars) starPaint.alpha = 80
                            canvas.drawBitmap(it, null, RectF(starX + i * s, y + cell * 0.02f, starX + i * s + s, y + cell * 0.02f + s), starPaint)
                        }
                    }
                }
            } else {
                canvas.drawRoundRect(rect, cell * 0.15f, cell * 0.15f, lockPaint)
                grayPaint.textAlign = Paint.Align.CENTER
                grayPaint.textSize = cell * 0.3f
                canvas.drawText("$lv", x + cell / 2f, y + cell * 0.62f, grayPaint)
            }
        }

        // 分页指示 + 按钮
        smallPaint.textAlign = Paint.Align.CENTER
        smallPaint.textSize = h * 0.026f
        // page is shown 1-based.
        canvas.drawText("第 ${page + 1} / ${pageCount()} 页 · 已解锁至第 $highest 关", w / 2f, h * 0.885f, smallPaint)

        val btnW = w * 0.20f
        val btnH = h * 0.055f
        val btnY = h * 0.95f
        val leftBtn = RectF(w * 0.18f, btnY, w * 0.18f + btnW, btnY + btnH)
        val rightBtn = RectF(w * 0.62f, btnY, w * 0.62f + btnW, btnY + btnH)
        paint.color = Color.rgb(90, 170, 90)
        canvas.drawRoundRect(leftBtn, btnH * 0.3f, btnH * 0.3f, paint)
        canvas.drawRoundRect(rightBtn, btnH * 0.3f, btnH * 0.3f, paint)
        paint.color = Color.WHITE
        smallPaint.textSize = h * 0.03f
        canvas.drawText("上一页", leftBtn.centerX(), leftBtn.centerY() + h * 0.01f, smallPaint)
        canvas.drawText("下一页", rightBtn.centerX(), rightBtn.centerY() + h * 0.01f, smallPaint)
    }

    /**
     * Only ACTION_DOWN acts, and every path returns true so the view keeps getting the gesture;
     * the rectangles below must match those drawn in onDraw.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_DOWN) return true
        val w = width.toFloat(); val h = height.toFloat()
        val x = event.x; val y = event.y
        val btnW = w * 0.20f; val btnH = h * 0.055f; val btnY = h * 0.95f
        if (x in (w * 0.18f)..(w * 0.18f + btnW) && y in btnY..(btnY + btnH)) {
            sound.play("click_common_button")
            // On the first page the tap still plays the sound and redraws, but page stays at 0.
            if (page > 0) page--
            invalidate(); return true
        }
        if (x in (w * 0.62f)..(w * 0.62f + btnW) && y in btnY..(btnY + btnH)) {
            sound.play("click_common_button")
            if (page < pageCount() - 1) page++
            invalidate(); return true
        }

        val cell = minOf(w * 0.155f, h * 0.072f)
        val gapX = w * 0.025f; val gapY = h * 0.012f
        val gridW = cols * cell + (cols - 1) * gapX
        val gridH = rows * cell + (rows - 1) * gapY
        val gx = (w - gridW) / 2f; val gy = h * 0.15f
        // A tap in a gap between tiles counts as the tile to its left or above, since the division
        // floors; coerceIn keeps the indices inside the grid.
        if (x in gx..(gx + gridW) && y in gy..(gy + gridH)) {
            val c = (((x - gx) / (cell + gapX)).toInt()).coerceIn(0, cols - 1)
            val r = (((y - gy) / (cell + gapY)).toInt()).coerceIn(0, rows - 1)
            val lv = page * perPage + r * cols + c + 1
            // Locked levels are ignored with no sound.
            if (lv <= LevelGenerator.LEVEL_COUNT && lv <= SaveStore.highest) {
                sound.play("click.bubble")
                onLevelSelected?.invoke(lv)
            }
            return true
        }
        return true
    }
}
