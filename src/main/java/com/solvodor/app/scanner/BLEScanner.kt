/*
 * Runs an unfiltered low-latency Bluetooth LE scan and turns advertisements into DetectedDevice
 * entries keyed by Bluetooth address, published through StateFlows for observers. Each result goes
 * through processResult, which tries the name classifier, then the Apple and Samsung payload
 * decoders, then the monitored company IDs in ManufacturerDB, and stops at the first that yields
 * an identity. updateDevice merges that entry into the device map and asks shouldAlert whether to
 * append it to the alert list, based on threat level, signal strength and a per-address cooldown
 * held in recentlyNotified. Results arrive only after startScanning succeeds; stopScanning
 * unregisters the callback, and clearDevices resets both flows and the cooldown map.
 */
package com.solvodor.app.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE Scanner Engine — scans ALL devices, filter by manufacturer ID AFTER discovery.
 *
 * Scans with no hardware filters and classifies devices in the scan callback.
 */
class BLEScanner(private val context: Context) {

    companion object {
        private const val TAG = "Vigil/BLEScanner"
        private const val DEFAULT_RSSI_THRESHOLD = -85
        /**
         * Default cooldown of ten seconds, copied into notificationCooldown and measured in
         * milliseconds against System.currentTimeMillis().
         */
        private const val NOTIFICATION_COOLDOWN_MS = 10_000L
    }

    /**
     * Null when the system service is not a BluetoothManager or it has no adapter, so every use
     * below checks for null before touching the radio.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Read again on every access instead of cached, so it follows the adapter's current state and
     * can be null while Bluetooth is off.
     */
    private val bluetoothLeScanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    // StateFlow for UI consumption
    private val _detectedDevices = MutableStateFlow<Map<String, DetectedDevice>>(emptyMap())
    /**
     * Keyed by device address. updateDevice copies the map, changes the copy and assigns it back
     * rather than mutating the published instance.
     */
    val detectedDevices: StateFlow<Map<String, DetectedDevice>> = _detectedDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    /**
     * Set true only once startScan returns without throwing; set false by stopScanning or when the
     * platform reports onScanFailed.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _alertDevices = MutableStateFlow<List<DetectedDevice>>(emptyList())
    /**
     * Grows by one snapshot per alert and is emptied only by clearDevices, so one address can
     * appear several times once its cooldown has passed.
     */
    val alertDevices: StateFlow<List<DetectedDevice>> = _alertDevices.asStateFlow()

    // Configurable threshold
    var rssiThreshold: Int = DEFAULT_RSSI_THRESHOLD

    // Last notification time per device address
    private val recentlyNotified = mutableMapOf<String, Long>()
    /**
     * Milliseconds that must pass after an address's last alert before shouldAlert allows another
     * alert for it.
     */
    var notificationCooldown: Long = NOTIFICATION_COOLDOWN_MS

    /**
     * Non-null while a scan is registered; stopScanning uses it both as the handle passed to
     * stopScan and as the sign that a scan is active.
     */
    private var scanCallback: ScanCallback? = null

    /**
     * Start BLE scanning — scans ALL devices, no manufacturer filters.
     * Classification happens in the scan callback.
     */
    fun startScanning(): Boolean {
        // A false return tells the caller that no scan was started, and isScanning is left
        // unchanged.
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "Bluetooth is not enabled")
            return false
        }

        val scanner = bluetoothLeScanner
        if (scanner == null) {
            Log.w(TAG, "BLE scanner not available")
            return false
        }

        // Ends any earlier scan first so that only one callback is ever registered; otherwise the
        // old callback would keep delivering results alongside the new one.
        stopScanning()

        // ★ NO FILTERS — scan everything, classify in callback
        val filters: List<ScanFilter>? = null

        // A report delay of zero delivers each advertisement on its own through onScanResult
        // instead of in batches, and low latency with all supported PHYs trades battery for the
        // fastest, widest discovery.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            .build()

        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                processResult(result)
            }

            override fun onScanFailed(errorCode: Int) {
                Log.e(TAG, "Scan failed with error: $errorCode")
                // scanCallback stays assigned here, so a later stopScanning still passes it to
                // stopScan before clearing it.
                _isScanning.value = false
            }
        }

        // scanCallback is already set before startScan runs, so if it throws, for example for a
        // missing runtime scan permission, the callback stays stored and isScanning stays false.
        return try {
            scanner.startScan(filters, settings, scanCallback)
            _isScanning.value = true
            Log.d(TAG, "BLE scan started (no filters — scanning all devices)")
            true
        } catch (e: SecurityException) {
            Log.e(TAG, "Missing BLE permissions", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected scan error", e)
            false
        }
    }

    fun stopScanning() {
        // Returns at once when no scan is registered, so repeated calls do nothing.
        val callback = scanCallback ?: return
        try {
            // A SecurityException is only logged, so the stored callback and isScanning are still
            // reset below.
            bluetoothLeScanner?.stopScan(callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "Error stopping scan", e)
        }
        scanCallback = null
        _isScanning.value = false
        Log.d(TAG, "BLE scan stopped")
    }

    /**
     * Scanning keeps running, so later results refill the map. Clearing recentlyNotified lets
     * every device alert again straight away.
     */
    fun clearDevices() {
        _detectedDevices.value = emptyMap()
        _alertDevices.value = emptyList()
        recentlyNotified.clear()
    }

    /**
     * Process a single scan result — classifies by device name, then by
     * decoded payload, then by monitored manufacturer ID.
     */
    private fun processResult(result: ScanResult) {
        val device = result.device
        val rssi = result.rssi

        // ── Layer 1: Device Name Classification ──
        val nameIdentity = DeviceNameClassifier.classifyByName(device)
        // A name match wins even when the advertisement also carries manufacturer data, so the
        // later layers only see devices whose names did not classify.
        if (nameIdentity != null) {
            // The company ID comes from the identity's manufacturer string, not from the
            // advertisement's manufacturer keys.
            val companyId = resolveCompanyId(nameIdentity, device)
            val threatLevel = resolveThreatLevel(nameIdentity, companyId)

            // firstSeen set here is used only when the address is new, because updateDevice keeps
            // the stored entry's firstSeen.
            val detected = DetectedDevice(
                address = device.address,
                name = device.name,
                companyId = companyId,
                rssi = rssi,
                deviceType = mapNameCategory(nameIdentity.deviceCategory),
                manufacturerName = nameIdentity.manufacturer ?: ManufacturerDB.getCompanyName(companyId),
                knownModel = nameIdentity.deviceModel,
                threatLevel = threatLevel,
                firstSeen = System.currentTimeMillis(),
                lastSeen = System.currentTimeMillis()
            )
            updateDevice(device.address, detected)
            return
        }

        // ── Layer 2: Payload Byte Decode ──
        // For devices with empty names but known manufacturer data.
        val scanRecord = result.scanRecord
        // The scan record can be null, in which case the result is simply dropped, because the
        // fallback below also needs it.
        if (scanRecord != null) {
            val payloadIdentity = decodePayloadIdentity(device, scanRecord)
            if (payloadIdentity != null) {
                val companyId = resolveCompanyId(payloadIdentity, device)
                val threatLevel = resolveThreatLevel(payloadIdentity, companyId)

                val detected = DetectedDevice(
                    address = device.address,
                    name = device.name,
                    companyId = companyId,
                    rssi = rssi,
                    deviceType = mapNameCategory(payloadIdentity.deviceCategory),
                    manufacturerName = payloadIdentity.manufacturer
                        ?: ManufacturerDB.getCompanyName(companyId),
                    knownModel = payloadIdentity.deviceModel,
                    threatLevel = threatLevel,
                    firstSeen = System.currentTimeMillis(),
                    lastSeen = System.currentTimeMillis()
                )
                updateDevice(device.address, detected)
                return
            }
        }

        // ── Layer 3: Legacy manufacturer ID fallback ──
        val data = scanRecord?.getManufacturerSpecificData() ?: return
        // Devices with no matching name, no decodable payload and no manufacturer data never enter
        // the map.
        if (data.size() == 0) return

        // Record the device under the first monitored company ID in this advertisement
        for (i in 0 until data.size()) {
            // keyAt returns an Int, and masking keeps the low 16 bits of the company identifier;
            // 0x004C stays 76. SparseArray keys come in ascending order, so the lowest monitored
            // ID present is the one recorded.
            val companyId = data.keyAt(i) and 0xFFFF
            if (companyId in ManufacturerDB.ALL_MONITORED_IDS) {
                val classification = ManufacturerDB.classify(companyId)
                val deviceType = classification?.deviceType ?: ManufacturerDB.DeviceType.UNKNOWN
                // With no classification, the device still gets recorded as UNKNOWN at INFO, which
                // shouldAlert never alerts on.
                val threatLevel = classification?.threatLevel ?: ManufacturerDB.ThreatLevel.INFO

                val detected = DetectedDevice(
                    address = device.address,
                    name = device.name ?: classification?.name ?: "Unknown",
                    companyId = companyId,
                    rssi = rssi,
                    deviceType = deviceType,
                    manufacturerName = classification?.name ?: "Unknown",
                    knownModel = classification?.knownModels?.firstOrNull(),
                    threatLevel = threatLevel,
                    firstSeen = System.currentTimeMillis(),
                    lastSeen = System.currentTimeMillis()
                )

                updateDevice(device.address, detected)
                return
            }
        }
    }

    /**
     * Decode payload identity by checking manufacturer data keys.
     * Checks Apple (0x004C) and Samsung (0x0075) for wearable detection.
     */
    private fun decodePayloadIdentity(
        device: BluetoothDevice,
        scanRecord: ScanRecord
    ): DeviceNameClassifier.DeviceIdentity? {
        val data = scanRecord.getManufacturerSpecificData() ?: return null

        // Keys come in ascending order, so when both are present the Apple key (0x004C) is tried
        // before the Samsung key (0x0075); a decoder returning null lets the loop go on to later
        // keys.
        for (i in 0 until data.size()) {
            val companyId = data.keyAt(i) and 0xFFFF
            val payload = data.valueAt(i)

            when (companyId) {
                0x004C -> ApplePayloadDecoder.classifyFromPayload(payload)?.let { return it }
                0x0075 -> SamsungPayloadDecoder.classifySamsung(payload, device.name, scanRecord)?.let { return it }
            }
        }
        return null
    }

    /**
     * Resolve the company ID from a DeviceIdentity.
     * Maps the manufacturer string to our ManufacturerDB ID.
     */
    private fun resolveCompanyId(
        identity: DeviceNameClassifier.DeviceIdentity,
        device: BluetoothDevice
    ): Int {
        // With no manufacturer string the identity is stored under 0xFFFF, which is also the
        // result when no entry matches.
        val manufName = identity.manufacturer ?: return 0xFFFF

        // Try to match manufacturer name to a known company ID
        for (entry in ManufacturerDB.ALL_ENTRIES) {
            // Matching is a case-insensitive substring test in either direction, and the first
            // entry in ALL_ENTRIES order wins; an identity manufacturer of "Apple" would match an
            // entry named "Apple, Inc." because that name contains it.
            if (entry.name.contains(manufName, ignoreCase = true) ||
                manufName.contains(entry.name, ignoreCase = true)) {
                return entry.companyId
            }
        }
        return 0xFFFF // Unknown company
    }

    /**
     * Determine threat level based on DeviceIdentity.
     * Recording devices (glasses, VR, cameras) = THREAT.
     * Consumer electronics = INFO (no alerts).
     */
    private fun resolveThreatLevel(
        identity: DeviceNameClassifier.DeviceIdentity,
        companyId: Int
    ): ManufacturerDB.ThreatLevel {
        // The level depends only on the identity's category: recording categories give THREAT,
        // trackers give SUSPICIOUS, and all others give INFO, so they never alert.
        return when (identity.deviceCategory) {
            DeviceNameClassifier.DeviceCategory.SMART_GLASSES,
            DeviceNameClassifier.DeviceCategory.VR_HEADSET,
            DeviceNameClassifier.DeviceCategory.CAMERA -> ManufacturerDB.ThreatLevel.THREAT
            DeviceNameClassifier.DeviceCategory.TRACKER -> ManufacturerDB.ThreatLevel.SUSPICIOUS
            else -> ManufacturerDB.ThreatLevel.INFO
        }
    }

    /**
     * Map DeviceNameClassifier.DeviceCategory to ManufacturerDB.DeviceType.
     */
    private fun mapNameCategory(cat: DeviceNameClassifier.DeviceCategory): ManufacturerDB.DeviceType {
        // CAMERA is shown as a TRACKER device type while keeping THREAT from resolveThreatLevel;
        // tablets are grouped with phones, and categories not listed become UNKNOWN.
        return when (cat) {
            DeviceNameClassifier.DeviceCategory.SMART_GLASSES -> ManufacturerDB.DeviceType.SMART_GLASSES
            DeviceNameClassifier.DeviceCategory.VR_HEADSET -> ManufacturerDB.DeviceType.VR_HEADSET
            DeviceNameClassifier.DeviceCategory.CAMERA -> ManufacturerDB.DeviceType.TRACKER
            DeviceNameClassifier.DeviceCategory.TRACKER -> ManufacturerDB.DeviceType.TRACKER
            DeviceNameClassifier.DeviceCategory.SMART_TV -> ManufacturerDB.DeviceType.IOT
            DeviceNameClassifier.DeviceCategory.PHONE -> ManufacturerDB.DeviceType.PHONE
            DeviceNameClassifier.DeviceCategory.TABLET -> ManufacturerDB.DeviceType.PHONE
            DeviceNameClassifier.DeviceCategory.LAPTOP -> ManufacturerDB.DeviceType.COMPUTER
            DeviceNameClassifier.DeviceCategory.SMART_WATCH -> ManufacturerDB.DeviceType.WEARABLE
            DeviceNameClassifier.DeviceCategory.FITNESS_BAND -> ManufacturerDB.DeviceType.WEARABLE
            DeviceNameClassifier.DeviceCategory.HEADPHONES -> ManufacturerDB.DeviceType.AUDIO
            DeviceNameClassifier.DeviceCategory.SPEAKER -> ManufacturerDB.DeviceType.AUDIO
            DeviceNameClassifier.DeviceCategory.GAMING_CONSOLE -> ManufacturerDB.DeviceType.IOT
            DeviceNameClassifier.DeviceCategory.SMART_HOME -> ManufacturerDB.DeviceType.IOT
            else -> ManufacturerDB.DeviceType.UNKNOWN
        }
    }

    private fun updateDevice(address: String, device: DetectedDevice) {
        val currentMap = _detectedDevices.value.toMutableMap()
        val existing = currentMap[address]

        // The merge keeps the stored address, companyId, firstSeen and alertSent; the name is
        // replaced only when the new result has one, while the type, model and threat level always
        // take the latest classification.
        val updated = if (existing != null) {
            existing.copy(
                rssi = device.rssi,
                lastSeen = System.currentTimeMillis(),
                name = device.name ?: existing.name,
                deviceType = device.deviceType,
                manufacturerName = device.manufacturerName,
                knownModel = device.knownModel,
                threatLevel = device.threatLevel
            )
        } else {
            device
        }

        currentMap[address] = updated
        _detectedDevices.value = currentMap

        // Check if this device should trigger an alert
        if (shouldAlert(updated)) {
            val alertList = _alertDevices.value.toMutableList()
            alertList.add(updated)
            _alertDevices.value = alertList
            // Recording the alert time is what makes the cooldown in shouldAlert suppress repeats
            // for this address.
            recentlyNotified[address] = System.currentTimeMillis()
        }
    }

    /**
     * Determine if a device should trigger a notification.
     * Only alert for non-INFO devices at or above their alert threshold,
     * outside the notification cooldown.
     */
    private fun shouldAlert(device: DetectedDevice): Boolean {
        // Skip INFO-level devices (common consumer electronics) — don't spam
        if (device.threatLevel == ManufacturerDB.ThreatLevel.INFO) return false

        // alertThreshold acts as a minimum RSSI for the level; with a threshold of -70, a reading
        // of -80 is below it and gives no alert, while -65 passes.
        val threshold = device.threatLevel.alertThreshold
        if (device.rssi < threshold) return false

        val lastTime = recentlyNotified[device.address]
        // With the default cooldown, a last alert at t=1000 ms suppresses a result at t=9000 ms
        // (8000 < 10000) but allows one at t=11500 ms.
        if (lastTime != null && System.currentTimeMillis() - lastTime < notificationCooldown) {
            return false
        }
        return true
    }

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    fun requestBluetoothEnable() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity, and
        // starting an activity from a non-Activity context without it throws.
        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Data class representing a detected BLE device.
     */
    data class DetectedDevice(
        val address: String,
        val name: String?,
        val companyId: Int,
        val rssi: Int,
        val deviceType: ManufacturerDB.DeviceType,
        val manufacturerName: String,
        val knownModel: String?,
        val threatLevel: ManufacturerDB.ThreatLevel,
        val firstSeen: Long,
        var lastSeen: Long,
        var alertSent: Boolean = false
    )
}
