/*
 * Keeps BLE scanning alive in a foreground service that is driven by start and stop intent
 * actions. onCreate builds the scanner and both notification channels before anything is posted. A
 * start action promotes the service with the ongoing notification and then starts the scan, and a
 * coroutine on the IO scope collects the scanner's alert list. For the newest entry it rewrites
 * the ongoing text and posts a per-device heads-up alert. Stop actions and onDestroy both cancel
 * that collector and stop the scanner, and onDestroy also cancels the whole scope.
 */
package com.solvodor.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.solvodor.app.MainActivity
import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.scanner.ManufacturerDB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Vigil — Foreground Scanner Service
 *
 * Runs the BLE scanner as a foreground service so it can continue
 * scanning when the app is not in the foreground.
 */
class ScannerForegroundService : Service() {

    /**
     * These two actions are the only ones onStartCommand acts on; a null intent or any other
     * action changes nothing.
     */
    companion object {
        const val TAG = "Vigil/ScannerService"
        const val ACTION_START = "com.solvodor.app.START_SCAN"
        const val ACTION_STOP = "com.solvodor.app.STOP_SCAN"
        /**
         * Shared by startForeground and updateNotification, so every text update replaces the
         * foreground notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1001
    }

    private lateinit var bleScanner: BLEScanner
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope, so later launches
     * still work until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept so stopScanning can cancel the alert collector; it stays null until a scan has started
     * successfully.
     */
    private var detectJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        bleScanner = BLEScanner(this)
        // Both channels exist before anything is posted: the ongoing one quiet, alerts heads-up.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel("scanner_service", "Background scanning", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel("vigil_alerts", "Device alerts", NotificationManager.IMPORTANCE_HIGH)
        )
        Log.d(TAG, "Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart may deliver a null intent, which matches no branch, so the restarted
        // service stays idle until a start action arrives.
        when (intent?.action) {
            ACTION_START -> {
                Log.d(TAG, "Start command received")
                // The foreground notification goes up before the scanner is touched. A repeated
                // start therefore resets the text to "Starting..." even when the guard in
                // startScanning then returns early.
                startForeground(NOTIFICATION_ID, createServiceNotification("Starting..."))
                startScanning()
            }
            ACTION_STOP -> {
                Log.d(TAG, "Stop command received")
                stopScanning()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startScanning() {
        // Returning early here keeps a repeated start from launching a second collector on the
        // same alert flow.
        if (bleScanner.isScanning.value) return

        val started = bleScanner.startScanning()
        if (started) {
            updateNotification("Scanning...")

            // Monitor for detected devices and update notification
            detectJob = serviceScope.launch {
                bleScanner.alertDevices.collect { alerts ->
                    if (alerts.isNotEmpty()) {
                        // Only the newest entry is used. Each new emission re-alerts whichever
                        // device is last, so the same device can be announced again.
                        val latest = alerts.last()
                        val companyName = ManufacturerDB.getCompanyName(latest.companyId)
                        val deviceType = latest.deviceType.label

                        // Update ongoing notification
                        updateNotification("$deviceType detected: $companyName")

                        // Send a heads-up alert notification
                        sendAlertNotification(latest)
                    }
                }
            }
        } else {
            // The service stays in the foreground with this text; no retry is made.
            updateNotification("Scan unavailable")
        }
    }

    private fun stopScanning() {
        detectJob?.cancel()
        bleScanner.stopScanning()
        Log.d(TAG, "Scanning stopped")
    }

    // ── Notifications ───────────────────────────────────────────────────────

    private fun updateNotification(text: String) {
        val notification = createServiceNotification(text)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun createServiceNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every ongoing notification shares and
        // refreshes one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "scanner_service")
            .setContentTitle("Vigil — Privacy Scan")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun sendAlertNotification(device: BLEScanner.DetectedDevice) {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            device.address.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(
            this, "vigil_alerts"
        )
            .setContentTitle("${device.deviceType.label} Detected!")
            .setContentText("${device.manufacturerName} · ${device.rssi} dBm")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same address hash serves as the notification id, so a repeat alert for one device
        // replaces its earlier alert.
        manager.notify(device.address.hashCode(), notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopScanning()
        // Cancelled after stopScanning, so the collector is already stopped; the scope cannot
        // launch again afterwards.
        serviceScope.cancel()
        super.onDestroy()
        Log.d(TAG, "Service destroyed")
    }
}
