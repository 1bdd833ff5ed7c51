/*
 * Renders a modal dialog with everything known about one detected BLE device. DeviceDetailDialog
 * builds an AlertDialog whose scrollable body stacks a summary card (DetailCard), label/value rows
 * (DetailRow) and a tinted card explaining the threat level. estimateRange turns the RSSI into a
 * rough distance bucket for one of those rows. The caller controls visibility: the dialog appears
 * while composed and calls onDismiss both on an outside tap or back press and from the Close
 * button, so the caller must then stop composing it.
 */
package com.solvodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.scanner.ManufacturerDB.DeviceType
import com.solvodor.app.scanner.ManufacturerDB.ThreatLevel
import com.solvodor.app.ui.theme.AlertDanger
import com.solvodor.app.ui.theme.AlertWarning
import com.solvodor.app.ui.theme.CardBackground
import com.solvodor.app.ui.theme.Primary
import com.solvodor.app.ui.theme.Surface
import com.solvodor.app.ui.theme.TextMuted
import com.solvodor.app.ui.theme.TextPrimary
import com.solvodor.app.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog showing all info about a detected BLE device.
 */
@Composable
fun DeviceDetailDialog(
    device: BLEScanner.DetectedDevice,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint depends only on deviceType, not on threatLevel. Smart glasses and VR
                // headsets get the danger colour and every other type gets the warning colour.
                Icon(
                    Icons.Default.Shield, null,
                    modifier = Modifier.size(24.dp),
                    tint = when (device.deviceType) {
                        DeviceType.SMART_GLASSES, DeviceType.VR_HEADSET -> AlertDanger
                        else -> AlertWarning
                    }
                )
                Spacer(Modifier.width(8.dp))
                Text("Device Details", fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Main info card
                DetailCard {
                    // A null name falls back to "Unknown Device" here, while the "Broadcast Name"
                    // row below is left out entirely in that case.
                    Text(
                        device.name ?: "Unknown Device",
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(device.deviceType.label, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }

                DetailRow("Device Type", device.deviceType.label)
                DetailRow("Threat Level", device.threatLevel.label)
                // Shows the raw reading with its unit, so an RSSI of -70 displays as "-70 dBm".
                DetailRow("Signal (RSSI)", "${device.rssi} dBm")
                // Converts the same RSSI into a distance bucket. For example, -70 is below -65 but
                // at least -75, so it shows "5-10 meters (moderate)".
                DetailRow("Estimated Range", estimateRange(device.rssi))
                DetailRow("MAC Address", device.address)
                // The row is added only when the device broadcast a name, so nameless devices show
                // one row fewer.
                device.name?.let { DetailRow("Broadcast Name", it) }
                // Uses a 24-hour clock pattern with no date part, so two sightings on different
                // days can look identical. Because Date(long) takes milliseconds, firstSeen and
                // lastSeen are treated as epoch milliseconds and shown in the default time zone. A
                // new formatter is created on each recomposition.
                val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                DetailRow("First Seen", sdf.format(Date(device.firstSeen)))
                DetailRow("Last Seen", sdf.format(Date(device.lastSeen)))

                // Threat info
                Spacer(Modifier.height(4.dp))
                // The card background is the threat colour at 10% alpha. This when has no else
                // branch, so it must name every ThreatLevel constant. Adding a constant means
                // updating this branch and the message below.
                Card(
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = when (device.threatLevel) {
                            ThreatLevel.THREAT -> AlertDanger.copy(alpha = 0.1f)
                            ThreatLevel.SUSPICIOUS -> AlertWarning.copy(alpha = 0.1f)
                            ThreatLevel.INFO -> Primary.copy(alpha = 0.1f)
                        }
                    )
                ) {
                    Column(Modifier.padding(10.dp)) {
                        Icon(Icons.Default.Info, null, tint = TextSecondary, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.height(4.dp))
                        Text(
                            when (device.threatLevel) {
                                // The explanatory text is chosen by threatLevel, not deviceType. A
                                // device whose type gets the danger icon could therefore still
                                // show the SUSPICIOUS or INFO text.
                                ThreatLevel.THREAT -> "These device types contain IMU, magnetometer, and other sensors capable of indoor position reconstruction without GPS."
                                ThreatLevel.SUSPICIOUS -> "Monitoring devices detected nearby"
                                ThreatLevel.INFO -> "Your own Vigil device (informational)"
                            },
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        containerColor = Surface,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary
    )
}

/**
 * Wraps the caller's content in a padded Column inside a rounded card. The content lambda has a
 * ColumnScope receiver, so its children stack vertically and can use column modifiers.
 */
@Composable
private fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground)
    ) {
        Column(modifier = Modifier.padding(12.dp), content = content)
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the value to the right. Top alignment keeps
 * the label level with the first line when a long value, such as a long broadcast name, wraps.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = TextPrimary, fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Thresholds are checked from the strongest signal down, and the first match wins. Each bound is
 * inclusive: -65 gives "3-5 meters", -66 gives "5-10 meters", -85 gives "10-15 meters" and -86
 * falls to "> 15 meters". Only the RSSI is considered, so the result is a coarse guess.
 */
private fun estimateRange(rssi: Int): String {
    return when {
        rssi >= -50 -> "< 3 meters (very close)"
        rssi >= -65 -> "3-5 meters (near)"
        rssi >= -75 -> "5-10 meters (moderate)"
        rssi >= -85 -> "10-15 meters (far)"
        else -> "> 15 meters (distant)"
    }
}
