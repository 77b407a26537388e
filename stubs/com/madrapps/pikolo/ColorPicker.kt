/*
 * Stand-in for the pikolo colour picker, which no registry here serves: a hue wheel. A touch picks
 * the fully saturated hue at the touch's angle around the centre and hands it to the listener.
 */
package com.madrapps.pikolo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener
import kotlin.math.atan2
import kotlin.math.min

class ColorPicker(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var listener: SimpleColorSelectionListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColorSelectionListener(listener: SimpleColorSelectionListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val angle = Math.toDegrees(atan2(event.y - height / 2.0, event.x - width / 2.0))
        // Saturation and value stay at 1 and only the hue varies, whereas pikolo's picker also has
        // saturation and lightness arcs.
        listener?.onColorSelected(Color.HSVToColor(floatArrayOf(((angle + 360) % 360).toFloat(), 1f, 1f)))
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        paint.shader = SweepGradient(width / 2f, height / 2f, hues, null)
        canvas.drawCircle(width / 2f, height / 2f, min(width, height) / 2f, paint)
    }
}
