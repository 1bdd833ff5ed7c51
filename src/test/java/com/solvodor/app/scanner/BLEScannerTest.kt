package com.solvodor.app.scanner

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.solvodor.app.TestScans.app
import com.solvodor.app.TestScans.feed
import com.solvodor.app.TestScans.grantAndEnable
import com.solvodor.app.TestScans.record
import com.solvodor.app.TestScans.result
import com.solvodor.app.scanner.ManufacturerDB.DeviceType
import com.solvodor.app.scanner.ManufacturerDB.ThreatLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BLEScannerTest {
    private lateinit var scanner: BLEScanner
    private val airPods = record(0x004C to byteArrayOf(0x07))
    private val tile = record(0x00E0 to byteArrayOf())

    @Before fun startScan() {
        grantAndEnable()
        scanner = BLEScanner(app)
        assertTrue(scanner.startScanning())
    }

    private fun device(address: String) = scanner.detectedDevices.value.getValue(address)

    private fun alerted() = scanner.alertDevices.value.map { it.address }

    @Test fun layersRunInOrderNameThenPayloadThenCompanyId() {
        feed(
            result("AA:00:00:00:00:01", "Ray-Ban Meta", -60, airPods),
            result("AA:00:00:00:00:02", null, -60, record(0x004C to byteArrayOf(0x07), 0x00E0 to byteArrayOf())),
            result("AA:00:00:00:00:03", null, -60, tile)
        )
        assertEquals(DeviceType.SMART_GLASSES, device("AA:00:00:00:00:01").deviceType)
        assertEquals(0x013F, device("AA:00:00:00:00:01").companyId)
        assertEquals(DeviceType.AUDIO, device("AA:00:00:00:00:02").deviceType)
        assertEquals("Apple", device("AA:00:00:00:00:02").manufacturerName)
        with(device("AA:00:00:00:00:03")) {
            assertEquals(listOf(DeviceType.TRACKER, ThreatLevel.SUSPICIOUS), listOf(deviceType, threatLevel))
            assertEquals(listOf("Tile", "Tile Mate"), listOf(name, knownModel))
        }
    }

    @Test fun unclassifiedDevicesAreNotAdded() {
        feed(
            result("AA:00:00:00:00:01", null, -50, record(0x1234 to byteArrayOf(1))),
            result("AA:00:00:00:00:02", "Kitchen", -50),
            result("AA:00:00:00:00:03", null, -50)
        )
        assertTrue(scanner.detectedDevices.value.isEmpty())
    }

    @Test fun repeatSightingKeepsFirstSeenCompanyAndName() {
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -70))
        val first = device("AA:00:00:00:00:01")
        Thread.sleep(5)
        feed(result("AA:00:00:00:00:01", null, -40, airPods))
        val again = device("AA:00:00:00:00:01")
        assertEquals(first.firstSeen, again.firstSeen)
        assertTrue(again.lastSeen > first.lastSeen)
        assertEquals(listOf<Any?>(0x013F, "Ray-Ban Meta"), listOf(again.companyId, again.name))
        assertEquals(listOf<Any>(-40, DeviceType.AUDIO), listOf(again.rssi, again.deviceType))
    }

    @Test fun alertsOnlyThreatsAndTrackersInRangeOutsideTheCooldown() {
        feed(
            result("AA:00:00:00:00:01", "Ray-Ban Meta", -85), // THREAT at its threshold
            result("AA:00:00:00:00:02", "Ray-Ban Meta", -86), // THREAT below it
            result("AA:00:00:00:00:03", null, -70, tile),     // SUSPICIOUS below its -65
            result("AA:00:00:00:00:04", null, -30, airPods),  // INFO never alerts
            result("AA:00:00:00:00:01", "Ray-Ban Meta", -50)  // within the cooldown
        )
        assertEquals(listOf("AA:00:00:00:00:01"), alerted())

        scanner.notificationCooldown = 0
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -50))
        assertEquals(listOf("AA:00:00:00:00:01", "AA:00:00:00:00:01"), alerted())
    }

    @Test fun clearDevicesEmptiesBothListsAndLetsTheDeviceAlertAgain() {
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -60))
        scanner.clearDevices()
        assertTrue(scanner.detectedDevices.value.isEmpty() && scanner.alertDevices.value.isEmpty())
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -60))
        assertEquals(listOf("AA:00:00:00:00:01"), alerted())
    }

    @Test fun requestBluetoothEnableAsksTheSystem() {
        scanner.requestBluetoothEnable()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
