/*
 * Draws a white arrow with a black outline at a clamped point, as a pointer overlay over its own
 * bounds. moveTo clamps the point and calls show, which restarts a 5-second hide timer; hideNow
 * cancels that timer and hides at once. On first layout the pointer starts centered, and later
 * resizes pull it back inside.
 */
package com.dravitix.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Virtual mouse cursor drawn as an arrow overlay. Auto-hides after a while of
 *  inactivity, like a mouse cursor, and any movement brings it back. Not
 *  focusable, not clickable: it never eats a key or a click. */
class CursorView(context: Context) : View(context) {

    var x0 = 0f; private set
    var y0 = 0f; private set

    private val d = resources.displayMetrics.density
    private var shown = true

    private val arrow = Path().apply {
        // Arrow corners as x,y pairs in dp with the tip at (0,0), so after the translate in onDraw
        // the tip sits on (x0, y0); at density 2 the point (0, 26) becomes (0, 52) px.
        val p = floatArrayOf(
            0f, 0f, 0f, 26f, 6.5f, 20f, 11f, 30.5f,
            15f, 28.5f, 10.5f, 18.5f, 19f, 18.5f
        )
        moveTo(p[0] * d, p[1] * d)
        for (i in 2 until p.size step 2) lineTo(p[i] * d, p[i + 1] * d)
        close()
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE
        strokeWidth = 1.6f * d; strokeJoin = Paint.Join.ROUND
    }

    private val hide = Runnable { shown = false; invalidate() }

    init {
        isFocusable = false
        isClickable = false
    }

    fun moveTo(x: Float, y: Float) {
        // coerceAtLeast(0) keeps the range valid before layout, when width is 0: x = -5 then gives
        // 0.
        x0 = x.coerceIn(0f, (width - 1).coerceAtLeast(0).toFloat())
        y0 = y.coerceIn(0f, (height - 1).coerceAtLeast(0).toFloat())
        show()
    }

    /** Redraw and restart the auto-hide countdown. */
    fun show() {
        shown = true
        // Dropping the pending hide first leaves one countdown, so hiding always comes 5000 ms
        // after the last call.
        removeCallbacks(hide)
        postDelayed(hide, 5000L)
        invalidate()
    }

    fun hideNow() {
        removeCallbacks(hide)
        shown = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Old size 0 by 0 marks the first layout.
        if (ow == 0 && oh == 0) { x0 = w / 2f; y0 = h / 2f; show() }
        else { x0 = x0.coerceAtMost(w - 1f); y0 = y0.coerceAtMost(h - 1f) }
    }

    override fun onDraw(canvas: Canvas) {
        if (!shown) return
        canvas.save(); canvas.translate(x0, y0)
        canvas.drawPath(arrow, fill); canvas.drawPath(arrow, stroke)
        canvas.restore()
    }
}
