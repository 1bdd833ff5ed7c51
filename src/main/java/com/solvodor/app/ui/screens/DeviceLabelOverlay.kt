package com.solvodor.app.ui.screens

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Custom overlay that draws a filled dot at the device position
 * with the manufacturer/device name and type to the right.
 */
internal class DeviceLabelOverlay(
    private val position: GeoPoint,
    private val name: String,
    private val type: String,
    private val colorArgb: Int
) : Overlay() {

    private val dotPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val glowPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val namePaint = Paint().apply {
        color = Color.WHITE
        textSize = 32f
        isAntiAlias = true
        isFakeBoldText = false
    }
    private val typePaint = Paint().apply {
        color = Color.argb(180, 255, 255, 255)
        textSize = 24f
        isAntiAlias = true
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // osmdroid calls draw for a shadow pass and a normal pass. Drawing only on the normal pass
        // keeps the marker from being painted twice.
        if (shadow) return

        val projection = mapView.projection
        val point = Point()
        projection.toPixels(position, point)

        val cx = point.x.toFloat()
        val cy = point.y.toFloat()

        // Glow circle behind dot
        glowPaint.color = Color.argb(
            40,
            Color.red(colorArgb),
            Color.green(colorArgb),
            Color.blue(colorArgb)
        )
        // Glow uses the device colour's RGB at alpha 40. Its radius of 23 extends well past the
        // 10-pixel dot.
        canvas.drawCircle(cx, cy, 23f, glowPaint)

        // Main dot
        dotPaint.color = colorArgb
        canvas.drawCircle(cx, cy, 10f, dotPaint)

        // Inner white dot for contrast
        dotPaint.color = Color.argb(100, 255, 255, 255)
        canvas.drawCircle(cx, cy, 4f, dotPaint)

        // Label size and position, to the upper right of the dot
        val nameWidth = namePaint.measureText(name)
        // Worked example: a name 100 px wide over a narrower type gives totalWidth 116. With the
        // 4 px margin, the pill spans textX-4 to textX+120. The height covers both lines.
        val totalWidth = maxOf(nameWidth, typePaint.measureText(type)) + 16f
        val totalHeight = 52f
        val textX = cx + 16f
        // Offsets of 16 px place the label clear of the 10-pixel dot, up and to the right.
        val textY = cy - 16f

        // Background pill
        val bgPaint = Paint().apply {
            color = Color.argb(200, 0, 0, 0)
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(
            textX - 4f, textY - 4f,
            textX + totalWidth + 4f, textY + totalHeight + 4f,
            8f, 8f, bgPaint
        )

        // Device name
        canvas.drawText(name, textX, textY + 22f, namePaint)

        // Device type below name
        canvas.drawText(type, textX, textY + 48f, typePaint)
    }
}
