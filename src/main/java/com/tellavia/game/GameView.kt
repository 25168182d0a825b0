/*
 * Draws a match-three board and its overlays, and turns taps into swaps. A small phase machine
 * (IDLE, SWAP, ELIM, FALL, POPUP) moves on only from onDraw: each frame measures elapsed time
 * against the phase length and then calls advancePhase. After a swap the machine runs SWAP → ELIM
 * → FALL, and FALL returns to ELIM while findMatches keeps finding cells; endOfMove then settles
 * on win, loss, reshuffle or idle. The board data always comes from GameEngine, and this view
 * keeps only the animation inputs: swapA/swapB, elimSnapshot and fallResult. layoutBoard computes
 * the geometry that drawing and hit-testing share.
 */
package com.tellavia.game

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 游戏主视图：负责绘制(棋盘/背景/弹窗) 与 触摸输入。
 * 动画采用时间插值(0~1)+变更通知，逻辑在 GameEngine 中同步完成。
 */
class GameView(context: Context, private val level: Int, private val sound: SoundManager) : View(context) {

    companion object {
        /**
         * Animal codes 0..5 index this array, and every lookup clamps the code with coerceIn(0, 5)
         * first.
         */
        val ANIMALS = arrayOf("fox.png", "bear.png", "chick.png", "eagle.png", "frog.png", "cow.png")
    }

    private enum class Phase { IDLE, SWAP, ELIM, FALL, POPUP }

    private val engine = GameEngine()
    private var phase = Phase.IDLE
    private var phaseStart = 0L
    /**
     * POPUP and IDLE return 0, but onDraw never times those two phases, so the zero is never
     * divided by.
     */
    private fun phaseDuration() = when (phase) {
        Phase.SWAP -> 140L
        Phase.ELIM -> 240L
        Phase.FALL -> 320L
        else -> 0L
    }

    // 布局
    private var originX = 0f
    private var originY = 0f
    /**
     * cellPx, originX, originY and boardH are rewritten by each layoutBoard call, so they always
     * match the current view size.
     */
    private var cellPx = 0f
    private var boardH = 0f

    // 交互
    private var selected: Cell? = null
    private var swapA = Cell(0, 0)
    private var swapB = Cell(0, 0)
    private var elimCells: List<Cell> = emptyList()
    /**
     * Maps each cleared cell to the animal code it held before engine.eliminate ran, so the
     * fade-out can still pick the right bitmap once the board no longer holds it.
     */
    private var elimSnapshot = HashMap<Cell, Int>()
    /**
     * The moves of the latest fall-and-refill; drawBoard reads them only while phase is FALL.
     */
    private var fallResult: FallResult = FallResult(emptyList())

    private var popupKind = 0 // 1=胜利 -1=失败
    private var rewardsLine = ""
    private var toast = ""
    private var toastStart = 0L

    /**
     * Shared by most bitmap and shape draws. Any code that changes its color or alpha sets it back
     * to white or 255, because later bitmap draws would pick up the tint.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 26f }
    private val toastPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 34f; isFakeBoldText = true }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAA000000.toInt() }

    /**
     * The hosting code sets these callbacks; a null callback makes the matching button do nothing
     * beyond its click sound.
     */
    var onExit: (() -> Unit)? = null
    var onNextLevel: (() -> Unit)? = null
    var onRetry: (() -> Unit)? = null

    init {
        engine.loadLevel(level)
    }

    fun currentLevel(): Int = engine.cfg.level
    fun engineRef(): GameEngine = engine

    /**
     * Puts the view back into IDLE with no popup and no selection, so taps reach the board again
     * at once.
     */
    fun reloadLevel(lv: Int) {
        engine.loadLevel(lv)
        phase = Phase.IDLE
        popupKind = 0
        selected = null
        invalidate()
    }

    /**
     * This is the clock of the animation. When a phase's time is up it advances and asks for one
     * more frame; otherwise postInvalidateOnAnimation requests the next vsync frame, so phases
     * advance only while the view keeps drawing.
     */
    override fun onDraw(canvas: Canvas) {
        drawScene(canvas)
        // 推进动画
        if (phase != Phase.IDLE && phase != Phase.POPUP) {
            val dur = phaseDuration()
            val elapsed = System.currentTimeMillis() - phaseStart
            if (elapsed >= dur) {
                advancePhase()
                postInvalidate()
            } else postInvalidateOnAnimation()
        }
    }

    private fun drawScene(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // 背景
        val bg = Bitmaps.get(context, "bg.png")
        if (bg != null) {
            canvas.drawBitmap(bg, null, RectF(0f, 0f, w, h), paint)
        } else {
            canvas.drawColor(Color.rgb(135, 206, 235))
        }

        layoutBoard()
        // A 0..1 fraction of the current phase. For example, 70 ms into the 140 ms SWAP gives 0.5;
        // values past the end are clamped to 1.
        val progress = if (phase == Phase.IDLE || phase == Phase.POPUP) 1f
        else ((System.currentTimeMillis() - phaseStart).toFloat() / phaseDuration()).coerceIn(0f, 1f)

        // 顶部 UI
        drawTopBar(canvas)

        // 棋盘（砖石底）
        drawBoard(canvas, progress)

        // 选中框
        if (phase == Phase.IDLE && selected != null) {
            val frame = Bitmaps.get(context, "frame.png")
            if (frame != null) {
                val c = selected!!
                val r = RectF(originX + c.c * cellPx, originY + c.r * cellPx, originX + (c.c + 1) * cellPx, originY + (c.r + 1) * cellPx)
                canvas.drawBitmap(frame, null, r, paint)
            }
        }

        // 底部分数
        smallPaint.textAlign = Paint.Align.CENTER
        smallPaint.textSize = h * 0.035f
        canvas.drawText("分数  ${engine.score}", w / 2f, h - h * 0.03f, smallPaint)

        // 提示 toast
        if (toast.isNotEmpty() && System.currentTimeMillis() - toastStart < 1500) {
            toastPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(toast, w / 2f, h / 2f - 80, toastPaint)
        }

        // 过关/失败弹窗
        if (phase == Phase.POPUP) drawPopup(canvas)
    }

    /**
     * Also called from hitCell, so taps are tested against the same geometry the last frame used.
     */
    private fun layoutBoard() {
        val w = width.toFloat()
        val h = height.toFloat()
        // The space reserved above the board mirrors the top bar. h*0.19 is where drawGoals places
        // the goal chips, w*0.075 is a chip's height, and h*0.012 is the gap below. At 1080×1920
        // this gives 387.84 + 81 = 468.84.
        val top = h * 0.09f + h * 0.09f + h * 0.01f + w * 0.075f + h * 0.012f
        val availW = w * 0.94f
        val availH = h - top - h * 0.08f
        // Cells stay square and fit both limits. At 1080×1920 with 9×9 cells: min(1015.2/9,
        // 1297.56/9) = 112.8.
        cellPx = minOf(availW / engine.w, availH / engine.h)
        boardH = cellPx * engine.h
        val boardW = cellPx * engine.w
        originX = (w - boardW) / 2f
        // Centers the board on both axes. With the numbers above, originX = 32.4 and originY =
        // 468.84 + (1297.56 − 1015.2)/2 ≈ 610.
        originY = top + (availH - boardH) / 2f
    }

    private fun drawTopBar(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // 退出
        val exit = Bitmaps.get(context, "exit.png")
        if (exit != null) canvas.drawBitmap(exit, null, RectF(w * 0.02f, h * 0.015f, w * 0.02f + h * 0.055f, h * 0.015f + h * 0.055f), paint)
        // 关卡标题
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = h * 0.045f
        textPaint.isFakeBoldText = true
        canvas.drawText("第 ${engine.cfg.level} 关", w * 0.5f, h * 0.055f, textPaint)
        textPaint.isFakeBoldText = false
        // 步数
        val stepRect = RectF(w * 0.68f, h * 0.02f, w * 0.97f, h * 0.06f)
        paint.color = Color.rgb(120, 80, 40)
        canvas.drawRoundRect(stepRect, h * 0.012f, h * 0.012f, paint)
        smallPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("剩余步数 ${engine.steps}", (stepRect.left + stepRect.right) / 2, stepRect.bottom - h * 0.014f, smallPaint)
        paint.color = Color.WHITE
        // 目标
        drawGoals(canvas, h * 0.19f, w)
    }

    /**
     * Lays out the goals as a centered row of equal chips; goalRemaining() is indexed in step with
     * goals.
     */
    private fun drawGoals(canvas: Canvas, chipTop: Float, w: Float) {
        val goals = engine.getGoals()
        val rem = engine.goalRemaining()
        if (goals.isEmpty()) return
        val chipW = w * 0.30f
        val gap = w * 0.02f
        // With 3 goals at w = 1080: 3·324 + 2·21.6 = 1015.2 wide, so the row starts at x0 = 32.4.
        val totalW = goals.size * chipW + (goals.size - 1) * gap
        val x0 = (w - totalW) / 2f
        val chipH = w * 0.075f
        for (i in goals.indices) {
            val g = goals[i]
            val r = RectF(x0 + i * (chipW + gap), chipTop, x0 + i * (chipW + gap) + chipW, chipTop + chipH)
            // 底
            paint.color = Color.rgb(90, 60, 30)
            canvas.drawRoundRect(r, chipH * 0.18f, chipH * 0.18f, paint)
            // 图标
            paint.color = Color.WHITE
            val iconR = RectF(r.left + chipW * 0.08f, r.top + (chipH - chipH * 0.7f) / 2f, r.left + chipW * 0.08f + chipH * 0.7f, r.top + (chipH + chipH * 0.7f) / 2f)
            if (g.type == 1) {
                val ice = Bitmaps.get(context, "ice.png")
                if (ice != null) canvas.drawBitmap(ice, null, iconR, paint)
            } else {
                val bmp = Bitmaps.get(context, ANIMALS[g.animal.coerceIn(0, 5)])
                if (bmp != null) {
                    // The animal icon is never drawn larger than the bitmap's own width, and it is
                    // centered inside iconR.
                    val s = minOf(iconR.width(), bmp.width.toFloat())
                    canvas.drawBitmap(bmp, null, RectF(iconR.left + (iconR.width() - s) / 2f, iconR.top + (iconR.height() - s) / 2f, iconR.left + (iconR.width() - s) / 2f + s, iconR.top + (iconR.height() - s) / 2f + s), paint)
                }
            }
            // 剩余数字
            smallPaint.textAlign = Paint.Align.LEFT
            smallPaint.textSize = chipH * 0.5f
            canvas.drawText("${rem[i]}", r.left + chipW * 0.42f, r.top + chipH * 0.62f, smallPaint)
            // 完成标记
            if (rem[i] == 0) {
                val ok = Bitmaps.get(context, "ok.png")
                if (ok != null) {
                    val s = chipH * 0.42f
                    canvas.drawBitmap(ok, null, RectF(r.right - s - chipW * 0.04f, r.top + (chipH - s) / 2f, r.right - chipW * 0.04f, r.top + (chipH + s) / 2f), paint)
                }
            }
        }
    }

    /**
     * Draws in layers: brick tiles, then animals in the way the phase needs, then ice on top so
     * frozen cells stay covered.
     */
    private fun drawBoard(canvas: Canvas, progress: Float) {
        val tile = RectF(0f, 0f, cellPx, cellPx)
        // 砖石底
        val brick = Bitmaps.get(context, "brick.png")
        for (r in 0 until engine.h) for (c in 0 until engine.w) {
            val x = originX + c * cellPx
            val y = originY + r * cellPx
            // Cells holding -1 get no tile at all. hitCell rejects every negative cell as well.
            if (engine.animal[r][c] == -1) continue
            tile.set(x, y, x + cellPx, y + cellPx)
            if (brick != null) {
                canvas.drawBitmap(brick, null, tile, paint)
            } else {
                paint.color = Color.rgb(245, 235, 210)
                canvas.drawRoundRect(tile, cellPx * 0.08f, cellPx * 0.08f, paint)
                paint.color = Color.WHITE
            }
        }
        // 动物
        when (phase) {
            // Only the two swapped cells move. The engine has already swapped them, so the content
            // of swapA slides in from swapB by the eased fraction, the content of swapB slides in
            // from swapA, and all other animals stay still.
            Phase.SWAP -> {
                val t = 1f - ease(progress)
                val dx = (swapB.c - swapA.c) * cellPx * t
                val dy = (swapB.r - swapA.r) * cellPx * t
                val others = mutableListOf<Cell>()
                for (r in 0 until engine.h) for (c in 0 until engine.w)
                    if (engine.animal[r][c] >= 0 && !(r == swapA.r && c == swapA.c) && !(r == swapB.r && c == swapB.c)) others.add(Cell(r, c))
                for (cl in others) drawAnimalAt(canvas, cl, 0f, 0f)
                drawAnimalAt(canvas, swapA, dx, dy)
                drawAnimalAt(canvas, swapB, -dx, -dy)
            }
            // Only cells that the engine now holds as -2 and that have a snapshot entry play the
            // fade. Every other cell with a code of 0 or more is drawn normally.
            Phase.ELIM -> {
                for (r in 0 until engine.h) for (c in 0 until engine.w) {
                    val cell = Cell(r, c)
                    if (engine.animal[r][c] == -2 && elimSnapshot.containsKey(cell)) {
                        // The cell fades and shrinks toward its center. At progress 0.5 the alpha
                        // is 127 and the scale is 0.65, and the scale never drops below 0.15.
                        val alpha = (1f - progress).coerceIn(0f, 1f)
                        val scale = (1f - progress * 0.7f).coerceIn(0.15f, 1f)
                        paint.alpha = (alpha * 255).toInt()
                        val ss = cellPx * scale
                        val cx = originX + c * cellPx + (cellPx - ss) / 2f
                        val cy = originY + r * cellPx + (cellPx - ss) / 2f
                        val bmp = Bitmaps.get(context, ANIMALS[elimSnapshot[cell]!!.coerceIn(0, 5)])
                        if (bmp != null) canvas.drawBitmap(bmp, null, RectF(cx, cy, cx + ss, cy + ss), paint)
                        // Resets the shared paint before the next cell is drawn.
                        paint.alpha = 255
                    } else if (engine.animal[r][c] >= 0) {
                        drawAnimalAt(canvas, Cell(r, c), 0f, 0f)
                    }
                }
            }
            else -> {
                // During FALL the engine already holds the settled board, so move destinations are
                // skipped in the static pass and drawn sliding from their old row.
                val fallTo = mutableSetOf<Pair<Int, Int>>()
                if (phase == Phase.FALL) for (m in fallResult.moves) fallTo.add(Pair(m.toRow, m.toCol))
                for (r in 0 until engine.h) for (c in 0 until engine.w) {
                    if (engine.animal[r][c] >= 0 && !(phase == Phase.FALL && fallTo.contains(Pair(r, c)))) {
                        drawAnimalAt(canvas, Cell(r, c), 0f, 0f)
                    }
                }
                if (phase == Phase.FALL) {
                    val t = ease(progress)
                    for (m in fallResult.moves) {
                        // A negative fromRow marks a refilled piece, which starts toRow+1 cells
                        // above the board. A piece landing in row 2 therefore travels 5 cells, and
                        // one landing in row 0 travels 1 cell.
                        val fromY = if (m.fromRow < 0) originY - cellPx * (m.toRow + 1) else originY + m.fromRow * cellPx
                        val toY = originY + m.toRow * cellPx
                        val drawY = fromY + (toY - fromY) * t
                        // The bitmap comes from the destination cell, which is the piece's final
                        // code.
                        val code = engine.animal[m.toRow][m.toCol]
                        if (code >= 0) {
                            val bmp = Bitmaps.get(context, ANIMALS[code.coerceIn(0, 5)])
                            if (bmp != null) {
                                val pad = cellPx * 0.04f
                                canvas.drawBitmap(bmp, null, RectF(originX + m.toCol * cellPx + pad, drawY + pad, originX + (m.toCol + 1) * cellPx - pad, drawY + cellPx - pad), paint)
                            }
                        }
                    }
                }
            }
        }
        // 冰块覆盖
        for (r in 0 until engine.h) for (c in 0 until engine.w) {
            if (engine.ice[r][c]) {
                val x = originX + c * cellPx
                val y = originY + r * cellPx
                val ice = Bitmaps.get(context, "ice.png")
                if (ice != null) canvas.drawBitmap(ice, null, RectF(x, y, x + cellPx, y + cellPx), paint)
            }
        }
    }

    private fun drawAnimalAt(canvas: Canvas, cell: Cell, dx: Float, dy: Float) {
        val code = engine.animal[cell.r][cell.c]
        if (code < 0) return
        val bmp = Bitmaps.get(context, ANIMALS[code.coerceIn(0, 5)]) ?: return
        val x = originX + cell.c * cellPx + dx
        val y = originY + cell.r * cellPx + dy
        val pad = cellPx * 0.04f
        canvas.drawBitmap(bmp, null, RectF(x + pad, y + pad, x + cellPx - pad, y + cellPx - pad), paint)
    }

    /**
     * Smoothstep: ease(0.25) = 0.15625 and ease(0.5) = 0.5, so motion starts and ends slowly.
     */
    private fun ease(t: Float): Float = t * t * (3 - 2 * t)

    // ---------------- 触摸交互 -----------------
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Everything happens on ACTION_DOWN. Returning true keeps the rest of the gesture coming
        // to this view.
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.x
                val y = e.y
                if (phase == Phase.POPUP) {
                    handlePopupTouch(x, y)
                    invalidate()
                    return true
                }
                if (phase != Phase.IDLE) return true
                // 退出按钮
                if (x in 0f..(width * 0.02f + height * 0.055f) && y in 0f..(height * 0.015f + height * 0.055f)) {
                    sound.play("click_common_button")
                    onExit?.invoke()
                    return true
                }
                val cell = hitCell(x, y)
                if (cell == null) { selected = null; invalidate(); return true }
                val cur = selected
                if (cur == null) {
                    sound.play("click.bubble")
                    selected = cell
                } else if (abs(cur.r - cell.r) + abs(cur.c - cell.c) == 1) {
                    attemptSwap(cur, cell)
                } else {
                    sound.play("click.bubble")
                    selected = cell
                }
                invalidate()
                return true
            }
            // The release is consumed as well, so only the press does anything.
            MotionEvent.ACTION_UP -> return true
        }
        return super.onTouchEvent(e)
    }

    private fun hitCell(x: Float, y: Float): Cell? {
        layoutBoard()
        if (x < originX || x > originX + engine.w * cellPx || y < originY || y > originY + engine.h * cellPx) return null
        // The clamp keeps a tap on the board's far edge inside the last column or row.
        val c = ((x - originX) / cellPx).toInt().coerceIn(0, engine.w - 1)
        val r = ((y - originY) / cellPx).toInt().coerceIn(0, engine.h - 1)
        return if (engine.animal[r][c] >= 0) Cell(r, c) else null
    }

    /**
     * A swap the engine rejects only clears the selection, with no animation or phase change.
     */
    private fun attemptSwap(a: Cell, b: Cell) {
        if (engine.trySwap(a, b)) {
            swapA = a
            swapB = b
            phase = Phase.SWAP
            phaseStart = System.currentTimeMillis()
            selected = null
        } else {
            selected = null
        }
    }

    // ---------------- 状态机 -----------------
    private fun advancePhase() {
        // Each case either sets the next phase and its start time, or ends the move through
        // endOfMove.
        when (phase) {
            Phase.SWAP -> startEliminate()
            Phase.ELIM -> {
                fallResult = engine.fallAndRefill()
                phase = Phase.FALL
                phaseStart = System.currentTimeMillis()
                // If nothing fell, the move ends at once instead of playing an empty FALL phase.
                if (fallResult.moves.isEmpty()) {
                    endOfMove()
                    return
                }
            }
            Phase.FALL -> {
                // A chain reaction passes the found matches straight into startEliminate so they
                // are not searched for again.
                val m = engine.findMatches()
                if (m.isNotEmpty()) startEliminate(m) else endOfMove()
            }
            else -> {}
        }
    }

    private fun startEliminate(forced: List<Cell>? = null) {
        // With no cells passed in, the method looks for matches itself; it finds none when SWAP
        // led nowhere, and the move then ends.
        elimCells = forced ?: engine.findMatches()
        if (elimCells.isEmpty()) {
            endOfMove()
            return
        }
        // The snapshot and the ice check both read the board before engine.eliminate changes it.
        elimSnapshot.clear()
        for (c in elimCells) {
            val code = engine.animal[c.r][c.c]
            if (code >= 0) elimSnapshot[c] = code
        }
        // 判定：本次消除是否包含冰块，有则播放破冰音效
        val hasIce = elimCells.any { engine.ice[it.r][it.c] }
        if (hasIce) sound.play("ice_break")
        engine.eliminate(elimCells)
        // 音效分级：按消除数量分档
        if (elimSnapshot.size > 0) {
            when {
                elimSnapshot.size >= 20 -> sound.play("unbelievable")
                elimSnapshot.size >= 15 -> sound.play("excellent")
                elimSnapshot.size >= 10 -> sound.play("amazing")
                elimSnapshot.size >= 8 -> sound.play("great")
                elimSnapshot.size >= 5 -> sound.play("good")
                else -> sound.play("eliminate1")
            }
        }
        phase = Phase.ELIM
        phaseStart = System.currentTimeMillis()
    }

    private fun endOfMove() {
        // A win is checked before the step count, so a win on the last step still counts as a win.
        if (engine.isWin()) {
            phase = Phase.POPUP
            popupKind = 1
            // Runs once per win, because POPUP stops advancePhase from reaching endOfMove again.
            SaveStore.onWin(engine.cfg.level, engine.score, engine.stars())
            rewardsLine = "过关！得分 ${engine.score}"
            sound.play("board")
            // 得分音效分级
            when {
                engine.score >= 50 -> sound.play("unbelievable")
                engine.score >= 30 -> sound.play("excellent")
                else -> sound.play("good")
            }
            invalidate()
        } else if (engine.steps <= 0) {
            phase = Phase.POPUP
            popupKind = -1
            sound.play("board")
            invalidate()
        } else if (!engine.hasAnyMove()) {
            engine.reshuffle()
            toast = "无可消除，已重新洗牌"
            toastStart = System.currentTimeMillis()
            phase = Phase.IDLE
            invalidate()
            postInvalidateDelayed(1500)
        } else {
            phase = Phase.IDLE
            invalidate()
        }
    }

    /**
     * Rebuilds the popup geometry from drawPopup, so any layout change has to be made in both
     * methods. At w = 1080, pw = 820.8, px = 129.6, the buttons are 246.24 wide, and they start at
     * x = 211.68 and 605.66.
     */
    private fun handlePopupTouch(x: Float, y: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        val pw = w * 0.76f
        val ph = h * 0.42f
        val px = (w - pw) / 2f
        val py = (h - ph) / 2f
        val btnW = pw * 0.30f
        val btnH = ph * 0.16f
        val btnY = py + ph * 0.72f
        val leftX = px + pw * 0.10f
        val rightX = px + pw * 0.58f
        // 关闭X
        if (x > px + pw - w * 0.08f && y > py - h * 0.005f && x < px + pw + w * 0.01f && y < py + h * 0.06f) {
            sound.play("click_common_button")
            onExit?.invoke()
            return
        }
        // The win popup has replay on the left and next level on the right. The loss popup has a
        // single centered replay button.
        if (popupKind == 1) {
            if (x in leftX..(leftX + btnW) && y in btnY..(btnY + btnH)) { sound.play("click_common_button"); onRetry?.invoke() }
            else if (x in rightX..(rightX + btnW) && y in btnY..(btnY + btnH)) { sound.play("click_common_button"); onNextLevel?.invoke() }
        } else {
            val centeredX = px + (pw - btnW) / 2f
            if (x in centeredX..(centeredX + btnW) && y in btnY..(btnY + btnH)) { sound.play("click_common_button"); onRetry?.invoke() }
        }
    }

    private fun drawPopup(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val pw = w * 0.76f
        val ph = h * 0.42f
        val px = (w - pw) / 2f
        val py = (h - ph) / 2f
        canvas.drawRect(0f, 0f, w, h, dimPaint)
        val board = Bitmaps.get(context, if (popupKind == 1) "successtest1.png" else "failBoard.png")
        if (board != null) canvas.drawBitmap(board, null, RectF(px, py, px + pw, py + ph), paint)
        if (popupKind == 1) {
            // 星级
            val stars = engine.stars()
            val sSize = pw * 0.10f
            val gap = pw * 0.06f
            val totalW = 3 * sSize + 2 * gap
            var startX = px + (pw - totalW) / 2f
            val sy = py + ph * 0.34f
            for (i in 0 until 3) {
                val s = Bitmaps.get(context, "star.png")
                if (s != null) {
                    if (i < stars) canvas.drawBitmap(s, null, RectF(startX, sy, startX + sSize, sy + sSize), paint)
                    else {
                        val gray = Paint(paint)
                        gray.alpha = 90
                        canvas.drawBitmap(s, null, RectF(startX, sy, startX + sSize, sy + sSize), gray)
                    }
                }
                startX += sSize + gap
            }
            // 得分文字
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = h * 0.032f
            canvas.drawText(rewardsLine, w / 2f, py + ph * 0.55f, textPaint)
        } else {
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = h * 0.040f
            canvas.drawText("任务失败", w / 2f, py + ph * 0.36f, textPaint)
        }
        // 按钮
        val btnW = pw * 0.30f
        val btnH = ph * 0.16f
        val btnY = py + ph * 0.72f
        val leftX = px + pw * 0.10f
        val rightX = px + pw * 0.58f
        if (popupKind == 1) {
            val replay = Bitmaps.get(context, "replay.png")
            if (replay != null) canvas.drawBitmap(replay, null, RectF(leftX, btnY, leftX + btnW, btnY + btnH), paint)
            val next = Bitmaps.get(context, "next.png")
            if (next != null) canvas.drawBitmap(next, null, RectF(rightX, btnY, rightX + btnW, btnY + btnH), paint)
        } else {
            val centeredX = px + (pw - btnW) / 2f
            val replay = Bitmaps.get(context, "replay.png")
            if (replay != null) canvas.drawBitmap(replay, null, RectF(centeredX, btnY, centeredX + btnW, btnY + btnH), paint)
        }
        // 关闭X
        val exit = Bitmaps.get(context, "exit.png")
        if (exit != null) canvas.drawBitmap(exit, null, RectF(px + pw - w * 0.06f, py, px + pw, py + w * 0.06f), paint)
    }

    fun onActivityPause() {}
}
