/*
 * Robolectric tests that drive ScannerForegroundService through its start and stop intents. They
 * check the foreground notification, its channels, alert notifications and the registered scan
 * callbacks. Shared TestScans fixtures supply the app, adapter, permissions and a feed that
 * delivers scan results to registered callbacks.
 */
package com.solvodor.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.solvodor.app.TestScans.PERMISSIONS
import com.solvodor.app.TestScans.adapter
import com.solvodor.app.TestScans.app
import com.solvodor.app.TestScans.feed
import com.solvodor.app.TestScans.grantAndEnable
import com.solvodor.app.TestScans.record
import com.solvodor.app.TestScans.result
import com.solvodor.app.TestScans.scanCallbacks
import com.solvodor.app.service.ScannerForegroundService.Companion.ACTION_START
import com.solvodor.app.service.ScannerForegroundService.Companion.ACTION_STOP
import com.solvodor.app.service.ScannerForegroundService.Companion.NOTIFICATION_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerForegroundServiceTest {
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Runs onCreate, then onStartCommand with startId 1, and returns the controller so a test can
     * send later commands to the same service.
     */
    private fun start() = Robolectric.buildService(ScannerForegroundService::class.java, Intent(ACTION_START))
        .create().startCommand(0, 1)

    /**
     * Text of the ongoing notification posted under NOTIFICATION_ID, which the service rewrites as
     * its scan state changes.
     */
    private fun ongoingText() = shadowOf(shadowOf(manager).getNotification(NOTIFICATION_ID)).contentText

    /**
     * Keeps only notifications on the alerts channel, leaving out the ongoing notification.
     */
    private fun alerts(): List<Notification> = shadowOf(manager).allNotifications.filter { it.channelId == "vigil_alerts" }

    @Test fun startRunsInTheForegroundAndScans() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        val controller = start()
        val service = shadowOf(controller.get())
        assertEquals(NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertEquals("Vigil — Privacy Scan", shadowOf(service.lastForegroundNotification).contentTitle)
        assertEquals("scanner_service", service.lastForegroundNotification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("scanner_service").importance)
        // Permissions are granted but the adapter is not yet enabled, so no scan is running.
        assertEquals("Scan unavailable", ongoingText())

        shadowOf(adapter).setEnabled(true)
        // A second start command after the adapter is enabled starts the scan, registering exactly
        // one callback.
        controller.startCommand(0, 2)
        assertEquals("Scanning...", ongoingText())
        assertEquals(1, scanCallbacks().size)
    }

    @Test fun threatResultPostsAnAlert() {
        grantAndEnable()
        start()
        // This unnamed result must not raise an alert, because single() below expects exactly one.
        feed(result("AA:00:00:00:00:03", null, -50, record(0x004C to byteArrayOf(0x07))))
        feed(result("AA:00:00:00:00:01", "Ray-Ban Meta", -60))
        // Alerts may be posted off the test thread, so poll every 10 ms for up to 5 seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (alerts().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)

        val alert = alerts().single()
        assertEquals("Smart Glasses Detected!", shadowOf(alert).contentTitle)
        assertEquals("Meta · -60 dBm", shadowOf(alert).contentText)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("vigil_alerts").importance)
        assertEquals("Smart Glasses detected: Ray-Ban Meta", ongoingText())
    }

    @Test fun stopEndsTheScanAndTheService() {
        grantAndEnable()
        val controller = start()
        // withIntent swaps the controller's intent, so the same service instance receives
        // ACTION_STOP.
        controller.withIntent(Intent(ACTION_STOP)).startCommand(0, 2)
        val service = shadowOf(controller.get())
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertTrue(scanCallbacks().isEmpty())
        assertNull(shadowOf(manager).getNotification(NOTIFICATION_ID))
    }
}
