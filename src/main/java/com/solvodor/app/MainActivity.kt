package com.solvodor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.service.ScannerForegroundService
import com.solvodor.app.ui.screens.DeviceDetailDialog
import com.solvodor.app.ui.screens.ScannerScreen
import com.solvodor.app.ui.theme.AlertDanger
import com.solvodor.app.ui.theme.Background
import com.solvodor.app.ui.theme.Primary
import com.solvodor.app.ui.theme.Secondary
import com.solvodor.app.ui.theme.Surface
import com.solvodor.app.ui.theme.TextPrimary
import org.osmdroid.config.Configuration

/**
 * Vigil's start: the scanner screen, and the detail dialog for the device tapped on it. While a
 * scan runs and the activity is not in front, ScannerForegroundService carries the scan on.
 */
class MainActivity : ComponentActivity() {

    private lateinit var scanner: BLEScanner
    private var serviceStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid asks every app to identify itself to the tile servers.
        Configuration.getInstance().userAgentValue = packageName
        scanner = BLEScanner(this)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Primary,
                    secondary = Secondary,
                    background = Background,
                    surface = Surface,
                    error = AlertDanger,
                    onPrimary = TextPrimary,
                    onBackground = TextPrimary,
                    onSurface = TextPrimary
                )
            ) {
                var selectedDevice by remember { mutableStateOf<BLEScanner.DetectedDevice?>(null) }
                ScannerScreen(scanner = scanner, onDeviceClick = { selectedDevice = it })
                selectedDevice?.let { DeviceDetailDialog(device = it, onDismiss = { selectedDevice = null }) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (serviceStarted) {
            startService(serviceIntent(ScannerForegroundService.ACTION_STOP))
            serviceStarted = false
        }
    }

    override fun onStop() {
        super.onStop()
        if (scanner.isScanning.value) {
            ContextCompat.startForegroundService(this, serviceIntent(ScannerForegroundService.ACTION_START))
            serviceStarted = true
        }
    }

    private fun serviceIntent(action: String) =
        Intent(this, ScannerForegroundService::class.java).setAction(action)
}
