/*
 * Handles the scanner screen's floating-button click as a plain function object. When no scan is
 * running it checks three things in order: missing permissions, Bluetooth being on, and whether
 * the scan starts. A failed check either launches a system request or shows a toast, and it ends
 * the click, so each click does at most one of those actions. While a scan runs, the click only
 * stops it. isScanning is only read here, and any thrown exception is logged and shown as a long
 * toast.
 */
package com.solvodor.app.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State

import com.solvodor.app.scanner.BLEScanner

/** FAB click handler for ScannerScreen. */
class ScannerFabClick(
    private val scanner: BLEScanner,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val btLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isScanning: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        try {
            if (!isScanning.value) {
                val missing = getMissingPermissions(context)
                if (missing.isNotEmpty()) {
                    // Only the missing entries are requested. The early return means this click
                    // does not go on to start a scan.
                    permissionLauncher.launch(missing.toTypedArray())
                    return
                }
                if (!scanner.isBluetoothEnabled()) {
                    // Returns after asking the user to enable Bluetooth.
                    btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    return
                }
                val started = scanner.startScanning()
                // A false result is shown as a short toast and is not thrown.
                if (!started) {
                    Toast.makeText(context, "Failed to start BLE scan. Check Bluetooth.", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Stop errors are swallowed here, so the outer catch never shows a toast for them.
                try { scanner.stopScanning() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.e("Vigil/ScannerScreen", "FAB click error", e)
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
