/*
 * Draws a square radar of detected BLE devices, with each device as a colored dot that sits closer
 * to the center as its signal gets stronger, plus a rotating sweep line and a color legend.
 * RadarDisplay reads the device map as given and shows a placeholder when the map is empty.
 * Otherwise it starts a coroutine loop that advances the sweep angle, and that state change makes
 * the Canvas redraw. LegendRow and LegendItem are layout helpers that reuse the theme colors of
 * the dots and the center.
 */
package com.solvodor.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.scanner.ManufacturerDB
import com.solvodor.app.ui.theme.AlertDanger
import com.solvodor.app.ui.theme.AlertWarning
import com.solvodor.app.ui.theme.Primary
import com.solvodor.app.ui.theme.Secondary
import com.solvodor.app.ui.theme.Surface
import com.solvodor.app.ui.theme.TextMuted

import kotlinx.coroutines.delay

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Radar proximity visualization.
 * Devices appear as dots around the center. Stronger RSSI = closer to the center.
 */
@Composable
fun RadarDisplay(devices: Map<String, BLEScanner.DetectedDevice>) {
    // This early return takes the Box out of composition, so the remembered sweep angle and its
    // loop are dropped, and the sweep restarts at 0 once devices appear again.
    if (devices.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No devices detected", color = TextMuted, style = MaterialTheme.typography.bodyLarge)
        }
        return
    }

    Box(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Animated sweep angle
        var sweepAngle by remember { mutableStateOf(0f) }
        // Keyed on Unit, this runs once while the Box stays composed and is cancelled when it
        // leaves, with delay as the cancellation point. A step of 6 degrees every 50 ms gives 120
        // degrees per second, or one full turn in 3 seconds.
        LaunchedEffect(Unit) {
            while (true) {
                delay(50)
                // The modulo keeps the angle in [0, 360).
                sweepAngle = (sweepAngle + 6f) % 360f
            }
        }

        Canvas(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        ) {
            val cx = size.width / 2
            val cy = size.height / 2
            // aspectRatio makes the canvas square. For a width of 400 px, cx is 200 and maxR is
            // 170, which leaves a 15% margin for glows near the edge.
            val maxR = min(cx, cy) * 0.85f

            // Draw radar rings (proximity zones)
            for (i in 1..3) {
                // The three rings have radii of maxR/3, 2maxR/3 and maxR, which is about 56.7,
                // 113.3 and 170 px for the 400 px example.
                val r = maxR * i / 3
                drawCircle(
                    color = Color(0xFF333333),
                    radius = r,
                    center = Offset(cx, cy),
                    style = Stroke(width = 1f),
                )
            }

            // Draw center (the user)
            val centerRadius = 6f
            drawCircle(
                color = Secondary,
                radius = centerRadius,
                center = Offset(cx, cy),
            )
            // Center glow
            drawCircle(
                color = Secondary.copy(alpha = 0.3f),
                radius = 10f,
                center = Offset(cx, cy),
            )

            // Sweep line
            val sweepRad = sweepAngle * PI / 180
            // Angle 0 points right, and because screen y grows downward, rising angles turn the
            // line clockwise.
            drawLine(
                color = Secondary.copy(alpha = 0.3f),
                start = Offset(cx, cy),
                end = Offset(
                    cx + maxR * cos(sweepRad).toFloat(),
                    cy + maxR * sin(sweepRad).toFloat(),
                ),
                strokeWidth = 2f,
            )

            // Draw devices
            val deviceList = devices.values.toList()
            // For RSSI -70, proximity is 30/60 = 0.5, so the radius is 85 px when maxR is 170. At
            // -40 or stronger the clamp gives 0.95, or 8.5 px. At -100 or weaker it gives 0.1, or
            // 153 px. Dots therefore never land exactly on the center or on the outer ring.
            deviceList.forEachIndexed { idx, device ->
                // Proximity: 0.1 (far) to 0.95 (close) based on RSSI -100 to -40
                val proximity = ((device.rssi + 100f) / 60f).coerceIn(0.1f, 0.95f)
                // Inverted: strong RSSI = close to center
                val radius = maxR * (1f - proximity)

                // Stable angle per device address
                val angle = (device.address.hashCode() * 137.508f) % 360f
                // The same address always hashes to the same angle, so a dot keeps its bearing
                // across frames. A negative hash gives a negative remainder, and cos and sin
                // handle that the same way as the matching positive angle.
                val rad = angle * PI / 180

                val bx = cx + radius * cos(rad).toFloat()
                val by = cy + radius * sin(rad).toFloat()

                // The when covers all three threat levels with no else branch.
                val color = when (device.threatLevel) {
                    ManufacturerDB.ThreatLevel.THREAT -> AlertDanger
                    ManufacturerDB.ThreatLevel.SUSPICIOUS -> AlertWarning
                    ManufacturerDB.ThreatLevel.INFO -> Primary
                }

                // Pulse for threats
                val pulse = if (device.threatLevel == ManufacturerDB.ThreatLevel.THREAT) {
                    // sin of the time in 300 ms units gives a pulse between 0.4 and 1.0. Adding
                    // idx shifts the phase so that threats do not blink in step. The canvas only
                    // redraws when sweepAngle changes, so the pulse updates every 50 ms.
                    val t = System.currentTimeMillis() / 300.0
                    (sin(t + idx) * 0.3 + 0.7).toFloat()
                } else 1f

                // Glow
                if (device.threatLevel != ManufacturerDB.ThreatLevel.INFO) {
                    // Only THREAT and SUSPICIOUS devices get a faint 14 px halo, and it fades with
                    // the pulse.
                    drawCircle(
                        color = color.copy(alpha = 0.15f * pulse),
                        radius = 14f,
                        center = Offset(bx, by),
                    )
                }

                // Device body — small filled circle
                val dotRadius = if (device.threatLevel == ManufacturerDB.ThreatLevel.THREAT) 8f else 5f
                // THREAT dots are 8 px and the others 5 px. The white highlight above is 0.4 times
                // that size, or 3.2 and 2 px.
                drawCircle(
                    color = color.copy(alpha = pulse),
                    radius = dotRadius,
                    center = Offset(bx, by),
                )

                // Tiny highlight dot
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = dotRadius * 0.4f,
                    center = Offset(bx, by),
                )
            }
        }

        // Legend overlay
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The legend floats over the bottom of the canvas inside the same Box.
            LegendRow()
        }
    }
}

/**
 * Shows four fixed swatches. "Tracker" uses the color given to SUSPICIOUS dots, and "You" uses the
 * color of the center dot.
 */
@Composable
private fun LegendRow() {
    Row(
        modifier = Modifier
            .background(Surface.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem(AlertDanger, "Threat")
        LegendItem(AlertWarning, "Tracker")
        LegendItem(Primary, "Device")
        LegendItem(Secondary, "You")
    }
}

/**
 * Draws an 8 dp round swatch followed by its muted label.
 */
@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(label, color = TextMuted, style = MaterialTheme.typography.labelSmall)
    }
}
