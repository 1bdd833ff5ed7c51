/*
 * Renders the main scanning screen. It collects the scanner's device map, scanning flag and alert
 * collection as Compose state, so it redraws whenever any of them emits. On first composition it
 * asks for any runtime permissions that are still missing. The permission result may open a dialog
 * that launches the system Bluetooth-enable activity, and an OK result from that activity starts
 * scanning. The top bar cycles the view and sort modes, and filter chips narrow devices by type.
 * The body shows a radar view, a map view, an empty-state message or a list of DeviceCard rows
 * with threats first. View mode, sort mode, filter and dialog visibility use plain remember, so
 * they return to their defaults whenever the screen leaves composition.
 */
package com.solvodor.app.ui.screens

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Headset
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solvodor.app.scanner.BLEScanner
import com.solvodor.app.scanner.ManufacturerDB
import com.solvodor.app.ui.theme.AlertDanger
import com.solvodor.app.ui.theme.AlertWarning
import com.solvodor.app.ui.theme.Background
import com.solvodor.app.ui.theme.CardBackground
import com.solvodor.app.ui.theme.Primary
import com.solvodor.app.ui.theme.Secondary
import com.solvodor.app.ui.theme.StatusActive
import com.solvodor.app.ui.theme.Surface
import com.solvodor.app.ui.theme.TextMuted
import com.solvodor.app.ui.theme.TextPrimary
import com.solvodor.app.ui.theme.TextSecondary

/**
 * TopAppBar is an experimental Material 3 API, which is why the whole screen opts in; the caller
 * supplies the scanner and the navigation callback for tapping a device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(scanner: BLEScanner, onDeviceClick: (BLEScanner.DetectedDevice) -> Unit) {
    // devices is read as a map: size and isEmpty() are taken on it directly, and its values are
    // filtered and sorted for the list.
    val devices by scanner.detectedDevices.collectAsState()
    // The State object itself is kept, not just its value, because it is handed to ScannerFabClick
    // below, while isScanning unwraps it for use in composition.
    val scanningState = scanner.isScanning.collectAsState()
    val isScanning by scanningState
    val alertDevices by scanner.alertDevices.collectAsState()
    val context = LocalContext.current
    // Set only by the permission callback and cleared by every dialog button or dismissal.
    var showBluetoothDialog by remember { mutableStateOf(false) }
    var viewMode by remember { mutableStateOf(ViewMode.LIST) }
    var sortMode by remember { mutableStateOf(SortMode.RSSI) }
    // null means no type filter; it applies only to the list and map views, never to the radar
    // view or the stat cards.
    var deviceFilter by remember { mutableStateOf<ManufacturerDB.DeviceType?>(null) }

    // Requests every missing permission in one system prompt and receives a map from permission
    // name to granted flag.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // The dialog is offered only when every requested permission was granted and Bluetooth is
        // still off; any denial leaves the screen without a prompt.
        if (allGranted && !scanner.isBluetoothEnabled()) {
            showBluetoothDialog = true
        }
    }

    // Result of the system Bluetooth-enable activity started from the dialog's confirm button.
    val btLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Scanning starts only on RESULT_OK; a cancelled request changes nothing, and the user
            // can retry through the scan button.
            scanner.startScanning()
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        val missingPerms = getMissingPermissions(context)
        if (missingPerms.isNotEmpty()) {
            // Skipped when nothing is missing, so the permission callback and the Bluetooth dialog
            // are never triggered from this path.
            permissionLauncher.launch(missingPerms.toTypedArray())
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "VIGIL",
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.headlineMedium,
                        letterSpacing = 2.sp
                    )
                },
                actions = {
                    Text(
                        if (isScanning) "Scanning..." else "Not scanning",
                        color = if (isScanning) StatusActive else TextMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Sort toggle (only in list mode)
                    if (viewMode == ViewMode.LIST) {
                        // Cycles through SortMode in declaration order and wraps with the modulo;
                        // pressing on the last constant returns to ordinal 0.
                        TextButton(onClick = {
                            val modes = SortMode.values()
                            sortMode = modes[(sortMode.ordinal + 1) % modes.size]
                        }) {
                            // The button shows the enum constant's name as its label, for example
                            // RSSI or FIRST_SEEN.
                            Text(sortMode.name, fontSize = 10.sp, color = TextSecondary)
                        }
                    }
                    // View mode toggle
                    TextButton(onClick = {
                        val modes = ViewMode.values()
                        viewMode = modes[(viewMode.ordinal + 1) % modes.size]
                    }) {
                        // Cycles through ViewMode the same way; the sort button is hidden outside
                        // LIST because radar and map ignore sortMode.
                        Text(viewMode.name, fontSize = 10.sp, color = Primary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Surface
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = ScannerFabClick(scanner, context, permissionLauncher, btLauncher, scanningState),
                containerColor = if (isScanning) AlertDanger else Primary,
                contentColor = TextPrimary
            ) {
                // The button's label and colour follow isScanning, so they flip when the scanner's
                // flow emits, not at the moment of the tap.
                Text(
                    if (isScanning) "Stop" else "Scan",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        containerColor = Background
    ) { padding ->
        if (showBluetoothDialog) {
            // Drawn inside the scaffold content lambda, so it appears above whichever view is
            // active.
            AlertDialog(
                onDismissRequest = { showBluetoothDialog = false },
                title = { Text("Bluetooth is off") },
                text = { Text("Turn Bluetooth on to scan for nearby devices.") },
                confirmButton = {
                    TextButton(onClick = {
                        showBluetoothDialog = false
                        btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    }) { Text("Turn on") }
                },
                dismissButton = {
                    TextButton(onClick = { showBluetoothDialog = false }) { Text("Cancel") }
                }
            )
        }
        // The inner padding from Scaffold keeps the content clear of the top bar, and the
        // horizontal padding is applied after it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Stat cards row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Counts every entry in the device map, whatever the current type filter.
                StatCard("Devices", "${devices.size}", Primary)
                // Taken from the scanner's separate alert collection, not derived from the device
                // map here.
                StatCard("Alerts", "${alertDevices.size}", AlertDanger)
                // Counts only THREAT-level devices across the whole map; SUSPICIOUS devices are
                // not included.
                StatCard("Threats", "${devices.values.count { it.threatLevel == ManufacturerDB.ThreatLevel.THREAT }}", AlertWarning)
            }

            // Device type filter chips
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One chip for each DeviceType constant, in declaration order.
                items(ManufacturerDB.DeviceType.values()) { type ->
                    val selected = deviceFilter == type
                    // Tapping the selected chip clears the filter, and tapping any other chip
                    // replaces it, so at most one type is active at a time.
                    FilterChip(
                        selected = selected,
                        onClick = { deviceFilter = if (selected) null else type },
                        label = { Text(type.label, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFF334155),
                            selectedLabelColor = TextPrimary
                        )
                    )
                }
            }

            when {
                // The radar and map branches are checked before the empty check, so they are drawn
                // even when no device has been found.
                viewMode == ViewMode.RADAR -> {
                    // weight(1f) gives the view the height left over after the stat row and chip
                    // row.
                    Column(modifier = Modifier.fillMaxSize().weight(1f)) {
                        // Receives the full device map; deviceFilter is not passed here.
                        RadarDisplay(devices = devices)
                    }
                }
                viewMode == ViewMode.MAP -> {
                    Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                        // Unlike the radar view, the map view is given the current type filter.
                        MapDisplay(devices = devices, deviceFilter = deviceFilter)
                    }
                }

                // Tests the unfiltered map; when a filter matches no device, the list branch runs
                // and shows no rows instead of this message.
                devices.isEmpty() -> {
                    EmptyState(isScanning)
                }

                else -> {
                    // The 80 dp bottom padding lets the last card scroll clear of the floating
                    // action button.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        contentPadding = PaddingValues(bottom = 80.dp)
                    ) {
                        // Filtering, sorting and numbering run again every time this lazy list
                        // content is rebuilt.
                        val filteredDevices = devices.values.filter {
                            deviceFilter == null || it.deviceType == deviceFilter
                        }
                        // All four SortMode constants are covered, so the when needs no else
                        // branch.
                        val sortedDevices = when (sortMode) {
                            // Strongest signal first: -50 dBm is listed before -80 dBm.
                            SortMode.RSSI -> filteredDevices.sortedByDescending { it.rssi }
                            // Earliest seen first, so devices that have been around longest lead
                            // the list.
                            SortMode.FIRST_SEEN -> filteredDevices.sortedBy { it.firstSeen }
                            // Uses the advertised name, or the manufacturer name when it is null;
                            // String comparison is case-sensitive, so uppercase initials sort
                            // before lowercase ones.
                            SortMode.NAME -> filteredDevices.sortedBy {
                                it.name ?: it.manufacturerName
                            }
                            // Maps THREAT, SUSPICIOUS and INFO to 2, 1 and 0 and sorts descending;
                            // Kotlin's sort is stable, so devices of equal level keep their
                            // previous order.
                            SortMode.THREAT -> filteredDevices.sortedByDescending {
                                when (it.threatLevel) {
                                    ManufacturerDB.ThreatLevel.THREAT -> 2
                                    ManufacturerDB.ThreatLevel.SUSPICIOUS -> 1
                                    ManufacturerDB.ThreatLevel.INFO -> 0
                                }
                            }
                        }
                        // The sorted list is split into two groups, and filter keeps the sort
                        // order inside each group.
                        val threats = sortedDevices.filter { it.threatLevel == ManufacturerDB.ThreatLevel.THREAT }
                        // Devices at every level except THREAT, SUSPICIOUS included.
                        val others = sortedDevices.filter { it.threatLevel != ManufacturerDB.ThreatLevel.THREAT }
                        // Numbers threats from 1 and the others after them. For example, with 2
                        // threats and 3 others the pairs are 1 and 2 for threats and 3, 4, 5 for
                        // the rest, whatever the sort mode.
                        val ordered = threats.mapIndexed { i, d -> i + 1 to d } + others.mapIndexed { i, d -> (threats.size + i + 1) to d }

                        // The device address is the item key, so cards keep their state across
                        // reorders; Compose requires keys to be unique within the list.
                        items(ordered, key = { it.second.address }) { (idx, device) ->
                            if (idx == threats.size + 1 && threats.isNotEmpty()) {
                                // With 2 threats the header appears before item 3; with no threats
                                // it never appears, because no section split exists.
                                SectionHeader("OTHER DEVICES", TextSecondary)
                            }
                            // The badge shows the position computed above, not the device's place
                            // in the map.
                            DeviceCard(
                                device = device,
                                index = idx,
                                onClick = { onDeviceClick(device) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed 100 dp width, so the three cards stay the same size whatever their numbers.
 */
@Composable
private fun StatCard(label: String, value: String, color: Color) {
    // Value and label are stacked and centred inside a rounded card.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        modifier = Modifier
            .width(100.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = label,
                color = TextMuted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun SectionHeader(title: String, color: Color) {
    // Plain bold label with small vertical padding, used as an in-list divider.
    Text(
        text = title,
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
    )
}

/**
 * Shown only in the list view when the device map is empty; the text depends on whether a scan is
 * running.
 */
@Composable
private fun EmptyState(isScanning: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Decorative icon, so it has no content description.
            Icon(
                Icons.Outlined.Shield,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = TextMuted.copy(alpha = 0.4f)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (isScanning) "Scanning for devices...\nNo threats detected yet"
                else "Tap the button below\nto start scanning",
                color = TextMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            // The extra "Listening..." line appears only while scanning.
            if (isScanning) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Listening...",
                    color = Secondary.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * index defaults to 0 for callers that have no numbering; the whole card is clickable and calls
 * onClick.
 */
@Composable
fun DeviceCard(
    device: BLEScanner.DetectedDevice,
    index: Int = 0,
    onClick: () -> Unit
) {
    // Thresholds on RSSI in dBm: -60 and above is Strong, -75 to -61 is Medium, anything lower is
    // Weak. For example, -68 gives Medium.
    val signalStrength = when {
        device.rssi >= -60 -> "Strong"
        device.rssi >= -75 -> "Medium"
        else -> "Weak"
    }
    // Uses the same thresholds as the label, so -68 is drawn in the warning colour.
    val signalColor = when {
        device.rssi >= -60 -> StatusActive
        device.rssi >= -75 -> AlertWarning
        else -> TextMuted
    }
    // One accent colour per threat level, used for the badge, icon, border and level label.
    val threatColor = when (device.threatLevel) {
        ManufacturerDB.ThreatLevel.THREAT -> AlertDanger
        ManufacturerDB.ThreatLevel.SUSPICIOUS -> AlertWarning
        ManufacturerDB.ThreatLevel.INFO -> Primary
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = if (device.threatLevel != ManufacturerDB.ThreatLevel.INFO) {
            // Copies the default outlined border but replaces its width and brush.
            CardDefaults.outlinedCardBorder().copy(
                width = 1.dp,
                brush = SolidColor(threatColor.copy(alpha = 0.3f))
            )
        } else null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Index badge
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(threatColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // Shows the running position given by the caller.
                Text(
                    text = "$index",
                    color = threatColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.width(8.dp))

            // Device icon
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(threatColor.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // Picks an icon for each listed device type; every other type falls back to the
                // generic Bluetooth icon.
                val icon = when (device.deviceType) {
                    ManufacturerDB.DeviceType.SMART_GLASSES -> Icons.Outlined.Visibility
                    ManufacturerDB.DeviceType.TRACKER -> Icons.Outlined.LocationOn
                    ManufacturerDB.DeviceType.VR_HEADSET -> Icons.Outlined.Headset
                    ManufacturerDB.DeviceType.AUDIO -> Icons.Outlined.Mic
                    ManufacturerDB.DeviceType.PHONE -> Icons.Outlined.PhoneAndroid
                    ManufacturerDB.DeviceType.WEARABLE -> Icons.Outlined.Watch
                    ManufacturerDB.DeviceType.COMPUTER -> Icons.Outlined.Laptop
                    ManufacturerDB.DeviceType.IOT -> Icons.Outlined.Lightbulb
                    else -> Icons.Outlined.Bluetooth
                }
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = threatColor
                )
            }

            Spacer(Modifier.width(12.dp))

            // Content
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The device name is shown unless it is null or matches the manufacturer name
                    // ignoring case; in both of those cases the manufacturer name is shown
                    // instead.
                    Text(
                        text = device.name?.takeIf { !it.equals(device.manufacturerName, ignoreCase = true) } ?: device.manufacturerName,
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = device.threatLevel.label,
                        color = threatColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(Modifier.height(2.dp))
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = device.deviceType.label,
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The model suffix is appended after a middle dot only when a known model
                    // exists.
                    if (device.knownModel != null) {
                        Text(
                            text = " · ${device.knownModel}",
                            color = TextMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // RSSI
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top
            ) {
                // The raw RSSI value, shown in the same colour as its strength label.
                Text(
                    text = "${device.rssi} dBm",
                    color = signalColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = signalStrength,
                    color = signalColor,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Returns only the permissions not yet granted, so an empty list means nothing needs to be
 * requested. The Bluetooth scan and connect permissions exist only from API 31 (S), so they are
 * checked only there.
 */
internal fun getMissingPermissions(context: Context): List<String> {
    val missing = mutableListOf<String>()
    // Below API 31 these two permissions are not checked or requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
            != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // Fine location is checked on every API level.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
    // The notification permission is requested only from API 33 (TIRAMISU), the level that
    // introduced it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Permissions are listed in the order they were checked, which is also the order passed to the
    // launcher.
    return missing
}
