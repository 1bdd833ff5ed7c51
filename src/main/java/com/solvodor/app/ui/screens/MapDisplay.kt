/*
 * Shows an osmdroid map inside Compose, with the user's last known position and an estimated zone
 * for each detected BLE device. One effect polls the location every five seconds into state. A
 * second effect, keyed on the filtered devices and that location, clears and rebuilds every
 * overlay on the MapView that the AndroidView factory publishes into state. Each device's RSSI
 * becomes a distance, and the device is placed at a stable bearing derived from its address. The
 * device is then drawn as a 36-segment circle with a label. Nothing is drawn until both the map
 * view and a location exist, and the camera is centred only once.
 */
package com.solvodor.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.location.LocationManager
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.scanner.ManufacturerDB
import com.solvodor.app.ui.theme.AlertDanger
import com.solvodor.app.ui.theme.AlertWarning
import com.solvodor.app.ui.theme.Primary
import com.solvodor.app.ui.theme.Secondary
import com.solvodor.app.ui.theme.TextMuted
import kotlinx.coroutines.delay
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
//  MAP DISPLAY — Real OpenStreetMap (osmdroid)
//  Shows: Your location (dot), detected device zones (colored circles)
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun MapDisplay(
    devices:      Map<String, BLEScanner.DetectedDevice>,
    deviceFilter: ManufacturerDB.DeviceType? = null
) {
    val context = LocalContext.current
    // Null until the AndroidView factory runs; the redraw effect returns early while it is null.
    var mapView       by remember { mutableStateOf<MapView?>(null) }
    var currentLocation by remember { mutableStateOf<GeoPoint?>(null) }
    var mapInitialized  by remember { mutableStateOf(false) }

    // Recomputed only when the device map or the filter changes; a null filter keeps every device.
    val filteredDevices = remember(devices, deviceFilter) {
        if (deviceFilter != null) devices.filter { it.value.deviceType == deviceFilter }
        else devices
    }

    // Poll user location every 5 seconds
    LaunchedEffect(Unit) {
        // Runs for as long as MapDisplay stays in the composition. A failed lookup stores null,
        // which replaces any earlier fix.
        while (true) {
            currentLocation = getUserLocation(context)
            delay(5_000)
        }
    }

    // Redraw overlays whenever devices or location changes
    LaunchedEffect(filteredDevices, currentLocation) {
        // Both guards must pass before anything is drawn, so the first redraw waits for a map view
        // and a location fix.
        val mv = mapView ?: return@LaunchedEffect
        val loc = currentLocation ?: return@LaunchedEffect

        // Removes every overlay on the map, so each run rebuilds the full set instead of stacking
        // copies from earlier runs.
        mv.overlays.clear()

        // ── User location dot ─────────────────────────────────────────────────
        val userPaint = Paint().apply {
            color       = Secondary.toArgb()
            style       = Paint.Style.FILL
            isAntiAlias = true
        }
        val userLabelPaint = Paint().apply {
            color       = Color.WHITE
            textSize    = 36f
            isAntiAlias = true
            isFakeBoldText = true
        }
        mv.overlays.add(object : Overlay() {
            override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
                // osmdroid calls draw for a shadow pass and a normal pass; skipping the shadow
                // pass draws the dot once.
                if (shadow) return
                val proj  = mapView.projection
                val pt    = Point()
                // Projecting on every draw keeps the dot on its coordinate while the map is panned
                // or zoomed.
                proj.toPixels(loc, pt)
                // Pulse ring
                userPaint.alpha = 60
                // An 18 px circle at alpha 60 gives a faint halo around the solid 8 px dot.
                canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 18f, userPaint)
                // The same Paint is reused on every draw, so its alpha must be restored after the
                // halo.
                userPaint.alpha = 255
                canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 8f,  userPaint)
                // "You" label
                canvas.drawText("You", pt.x - 15f, pt.y - 22f, userLabelPaint)
            }
        })

        // ── Device detection circles ──────────────────────────────────────────
        val threatColors = mapOf(
            ManufacturerDB.ThreatLevel.THREAT     to AlertDanger.toArgb(),
            ManufacturerDB.ThreatLevel.SUSPICIOUS to AlertWarning.toArgb(),
            ManufacturerDB.ThreatLevel.INFO       to Primary.toArgb()
        )

        filteredDevices.forEach { (_, device) ->
            val distMeters = estimateDistanceMeters(device.rssi)
            // The estimate tops out at 200 m. For example, RSSI -110 gives 10^(51/30) ≈ 50 m and
            // is drawn, while -120 gives ≈ 108 m and is skipped.
            if (distMeters > 100) return@forEach

            // The bearing is not measured; it only spreads devices out in a repeatable way. A hash
            // of 3 gives 412.524 % 360 = 52.524°. Kotlin's % keeps the sign, so negative hashes
            // give negative bearings.
            val bearing    = (device.address.hashCode() * 137.508f) % 360f
            val devicePoint = loc.destinationPoint(distMeters.toDouble(), bearing.toDouble())
            val color       = threatColors[device.threatLevel] ?: Primary.toArgb()

            // Zone polygon (approximated circle)
            val polygonPoints = buildCirclePoints(devicePoint, distMeters.toDouble())
            // The zone is centred on the placed point with a radius equal to the distance, so the
            // user's position lies on its edge.
            val zone = Polygon().apply {
                points = polygonPoints
                // Keeps the threat colour's RGB but lowers alpha to 25 for the fill and 70 for the
                // outline, so overlapping zones stay visible.
                fillPaint.color           = Color.argb(25, Color.red(color), Color.green(color), Color.blue(color))
                outlinePaint.color        = Color.argb(70, Color.red(color), Color.green(color), Color.blue(color))
                outlinePaint.strokeWidth  = 2f
            }
            mv.overlays.add(zone)

            // Device label (name + type)
            val name = device.name?.take(18) ?: device.manufacturerName.take(18)
            val type = device.deviceType.label
            mv.overlays.add(DeviceLabelOverlay(devicePoint, name, type, color))
        }

        // Center on user location on first load
        if (!mapInitialized) {
            // Zoom and centre are set only on the first successful draw, so later redraws leave
            // the user's panning alone.
            mv.controller.setZoom(18.0)
            mv.controller.setCenter(loc)
            mapInitialized = true
        }

        // Requests a repaint so the rebuilt overlays appear.
        mv.invalidate()
    }

    Box(Modifier.fillMaxSize()) {
        // The hint shows only when there is no fix and no permission. With permission but no fix
        // yet, the map shows without overlays.
        if (currentLocation == null && !hasLocationPermission(context)) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Enable location access to see the map", color = TextMuted,
                    style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            AndroidView(
                factory  = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        setTilesScaledToDpi(true)
                        setUseDataConnection(true)
                        minZoomLevel = 8.0
                        maxZoomLevel = 22.0
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        // Hands the view to the redraw effect through state; the factory runs when
                        // the view is first created.
                        mapView = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

@SuppressLint("MissingPermission")
fun getUserLocation(context: Context): GeoPoint? {
    if (!hasLocationPermission(context)) return null
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // GPS is tried before network. Each lookup returns only a cached fix, and an exception from a
    // provider counts as no fix.
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { p ->
            try { lm.getLastKnownLocation(p)?.let { GeoPoint(it.latitude, it.longitude) } }
            catch (_: Exception) { null }
        }
}

/**
 * Only fine location is checked, so a grant of coarse location alone returns false.
 */
fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** Builds a GeoPoint list approximating a circle */
fun buildCirclePoints(center: GeoPoint, radiusMeters: Double): ArrayList<GeoPoint> {
    val pts  = ArrayList<GeoPoint>()
    // 36 segments give vertices every 10°.
    val segs = 36
    for (i in 0 until segs) {
        val angle = 2 * Math.PI * i / segs
        // Convert meters to degrees (approximate)
        val dLat  = radiusMeters / 111_320.0
        val dLon  = radiusMeters / (111_320.0 * cos(Math.toRadians(center.latitude)))
        pts.add(GeoPoint(
            center.latitude  + dLat * cos(angle),
            center.longitude + dLon * sin(angle)
        ))
    }
    // Repeats the first vertex, making 37 points in total.
    pts.add(pts[0]) // Close the polygon
    return pts
}

/**
 * Rough BLE RSSI → distance estimation.
 * Uses path-loss formula with n=3, clamped to 0..200 metres.
 */
fun estimateDistanceMeters(rssi: Int): Int {
    // Readings at -10 dBm or stronger count as touching.
    if (rssi >= -10) return 0
    val txPower = -59   // Expected RSSI at 1 metre
    val n       = 3.0   // Path loss exponent (2=free space, 3=urban)
    // Log-distance path loss. RSSI -89 gives 10^(30/30) = 10 m. Anything between -59 and -10 gives
    // less than 1 m, which truncates to 0.
    val dist    = 10.0.pow((txPower - rssi).toDouble() / (10 * n))
    return dist.toInt().coerceIn(0, 200)
}
