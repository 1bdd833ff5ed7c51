package com.solvodor.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.solvodor.app.TestScans.adapter
import com.solvodor.app.TestScans.app
import com.solvodor.app.TestScans.feed
import com.solvodor.app.TestScans.grantAndEnable
import com.solvodor.app.TestScans.record
import com.solvodor.app.TestScans.result
import com.solvodor.app.TestScans.scanCallbacks
import com.solvodor.app.service.ScannerForegroundService
import com.solvodor.app.ui.screens.DeviceLabelOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun exists(matcher: SemanticsMatcher) = rule.onNode(matcher).assertExists()

    private fun top(text: String) = rule.onNode(hasText(text)).fetchSemanticsNode().positionInRoot.y

    /** A threat (smart glasses by name), a tracker (Tile's company id) and AirPods (Apple payload), in that order. */
    private fun scanThreeDevices(): ActivityScenario<MainActivity> {
        grantAndEnable()
        val scenario = launch()
        click("Scan")
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -60))
        Thread.sleep(5)
        feed(result("AA:00:00:00:00:02", null, -60, record(0x00E0 to byteArrayOf())))
        Thread.sleep(5)
        feed(result("AA:00:00:00:00:03", null, -50, record(0x004C to byteArrayOf(0x07))))
        rule.waitForIdle()
        return scenario
    }

    @Test fun startShowsScannerScreenAndAsksForPermissions() {
        val scenario = launch()
        rule.onNodeWithText("VIGIL").assertExists()
        listOf("Devices", "Alerts", "Threats", "Not scanning", "Scan").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Tap the button below", substring = true).assertExists()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)))
        }
    }

    @Test fun scanButtonStartsAndStopsTheScan() {
        grantAndEnable()
        launch()
        click("Scan")
        rule.onNodeWithText("Scanning...").assertExists()
        assertEquals(1, scanCallbacks().size)
        click("Stop")
        rule.onNodeWithText("Scan").assertExists()
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test fun scanAsksForPermissionsThenForBluetooth() {
        grantAndEnable()
        val scenario = launch()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        click("Scan")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toList())
            assertTrue(scanCallbacks().isEmpty())
            // Granted while Bluetooth is off: the screen offers to turn it on.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
            shadowOf(adapter).setEnabled(false)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        }
        click("Turn on")
        rule.onNodeWithText("Bluetooth is off").assertDoesNotExist()
        scenario.onActivity { activity ->
            val enable = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
            shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        }
        rule.onNodeWithText("Scan").assertExists()
        // The button itself asks for Bluetooth while it is off; once it is on, the scan starts.
        click("Scan")
        scenario.onActivity { activity ->
            val enable = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
            shadowOf(adapter).setEnabled(true)
            shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        }
        rule.onNodeWithText("Stop").assertExists()
    }

    @Test fun scanThatCannotStartShowsToast() {
        grantAndEnable()
        // In airplane mode the adapter stays enabled but offers no LE scanner.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        launch()
        click("Scan")
        assertEquals("Failed to start BLE scan. Check Bluetooth.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Scan").assertExists()
    }

    @Test fun scanResultsShowAsCardsWithThreatsFirst() {
        scanThreeDevices()
        exists(hasText("Ray-Ban Meta") and hasText("Smart Glasses") and hasText("🔴 Camera/Recorder") and hasText("-60 dBm") and hasText("Strong"))
        exists(hasText("Tile") and hasText("Bluetooth Tracker") and hasText("🟡 Tracker") and hasText(" · Tile Mate"))
        exists(hasText("Apple") and hasText("Headphones / Speaker") and hasText("⚪ Device") and hasText("-50 dBm"))
        assertTrue(top("Ray-Ban Meta") < top("OTHER DEVICES"))
        assertTrue(top("OTHER DEVICES") < top("Apple") && top("Apple") < top("Tile"))
        exists(hasText("3") and hasAnySibling(hasText("Devices")))
        exists(hasText("2") and hasAnySibling(hasText("Alerts")))
        exists(hasText("1") and hasAnySibling(hasText("Threats")))
    }

    @Test fun filterChipsAndSortModes() {
        scanThreeDevices()
        val trackerChip = hasText("Bluetooth Tracker") and isSelectable()
        rule.onNode(trackerChip).performClick()
        rule.onNodeWithText("Ray-Ban Meta").assertDoesNotExist()
        rule.onNodeWithText("Apple").assertDoesNotExist()
        rule.onNodeWithText("Tile").assertExists()
        rule.onNode(trackerChip).performClick()
        rule.onNodeWithText("Ray-Ban Meta").assertExists()

        // Tile was seen before Apple, is weaker, sorts after it by name and is the higher threat.
        val tileFirst = mapOf("RSSI" to false, "FIRST_SEEN" to true, "NAME" to false, "THREAT" to true)
        tileFirst.forEach { (mode, expected) ->
            assertEquals(mode, expected, top("Tile") < top("Apple"))
            click(mode)
        }
        rule.onNodeWithText("RSSI").assertExists()
    }

    @Test fun radarAndMapViews() {
        val scenario = launch()
        click("LIST")
        rule.onNodeWithText("No devices detected").assertExists()
        click("RADAR")
        rule.onNodeWithText("Enable location access to see the map").assertExists()
        click("MAP")
        scenario.close()

        // With location and a device: the radar draws it with its legend, the map its zone and label.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.40 })
        val withDevices = scanThreeDevices()
        click("LIST")
        listOf("Threat", "Tracker", "Device", "You").forEach { rule.onNodeWithText(it).assertExists() }
        click("RADAR")
        rule.waitForIdle()
        withDevices.onActivity { activity ->
            val map = findMap(activity.window.decorView)!!
            assertEquals(3, map.overlays.count { it is DeviceLabelOverlay })
            map.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
            // Each label's backing pill holds its type line as well as its name.
            map.overlays.filterIsInstance<DeviceLabelOverlay>().forEach { label ->
                val pill = RectF()
                val typeEnd = PointF()
                label.draw(object : Canvas() {
                    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
                        pill.set(left, top, right, bottom)
                    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = typeEnd.set(x + paint.measureText(text), y)
                }, map, false)
                assertTrue(pill.bottom > typeEnd.y && pill.right >= typeEnd.x)
            }
        }
    }

    private fun findMap(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }

    @Test fun tappingACardOpensItsDetails() {
        scanThreeDevices()
        rule.onNode(hasText("Ray-Ban Meta") and hasClickAction()).performClick()
        rule.onNodeWithText("Device Details").assertExists()
        exists(hasText("AA:00:00:00:00:01") and hasAnySibling(hasText("MAC Address")))
        exists(hasText("🔴 Camera/Recorder") and hasAnySibling(hasText("Threat Level")))
        exists(hasText("3-5 meters (near)") and hasAnySibling(hasText("Estimated Range")))
        click("Close")
        rule.onNodeWithText("Device Details").assertDoesNotExist()
    }

    @Test fun leavingWhileScanningHandsTheScanToTheService() {
        grantAndEnable()
        val scenario = launch()
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertNull(shadowOf(app).nextStartedService)
        click("Scan")
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(ScannerForegroundService.ACTION_START, shadowOf(app).nextStartedService.action)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(ScannerForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }
}
