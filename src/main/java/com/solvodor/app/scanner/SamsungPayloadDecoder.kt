package com.solvodor.app.scanner

import android.bluetooth.le.ScanRecord
import java.util.Locale

/**
 * Classifies Samsung BLE devices from their manufacturer data, advertised service UUIDs
 * and advertised name.
 *
 * Categories resolved:
 *   - Galaxy Watch (smart watch)
 *   - Galaxy Buds and other Samsung audio (headphones)
 *   - Galaxy SmartTag (tracker)
 *   - Samsung Smart TV (UE/UN/QN models)
 *   - Samsung Smart Home appliances
 *   - Samsung speakers and soundbars (HW-series)
 *   - Galaxy Book / Galaxy Tab
 */
object SamsungPayloadDecoder {

    private const val SAMSUNG_COMPANY_ID = 0x0075 // 117 decimal

    // Service UUIDs looked for in BLE advertisements
    private const val SAMSUNG_SERVICE_UUID = "0000fd5b-0000-1000-8000-00805f9b34fb"
    private const val SAMSUNG_WATCH_SERVICE = "0000fe8c-0000-1000-8000-00805f9b34fb"
    private const val SAMSUNG_AUDIO_SERVICE = "0000fd5a-0000-1000-8000-00805f9b34fb"
    private const val SAMSUNG_IOT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    private const val A2DP_SOURCE_SERVICE = "0000110a-0000-1000-8000-00805f9b34fb"
    private const val HFP_SERVICE = "0000111e-0000-1000-8000-00805f9b34fb"

    /**
     * Checks if the manufacturer ID is registered to Samsung Electronics.
     */
    fun isSamsung(companyId: Int): Boolean {
        // The comparison is exact, so only company ID 0x0075 counts.
        return companyId == SAMSUNG_COMPANY_ID
    }

    /**
     * Analyzes a Samsung manufacturer data payload, service UUIDs, and device name
     * to resolve its category and model.
     *
     * @param payload Raw manufacturer specific data bytes.
     * @param name Advertised device name (e.g. "Galaxy SmartTag", "UE55J5270", "HW-Q990B").
     * @param scanRecord Full BLE scan record to inspect service UUIDs.
     * @return Resolved [DeviceIdentity], or null if nothing matched.
     */
    fun classifySamsung(
        payload: ByteArray?,
        name: String?,
        scanRecord: ScanRecord?
    ): DeviceNameClassifier.DeviceIdentity? {
        // 1. Inspect Service UUIDs from the BLE scan record
        val serviceUuids = scanRecord?.serviceUuids?.map { it.uuid.toString().lowercase(Locale.ROOT) }
        // A null scan record, or one with no UUID list, skips straight to the payload checks.
        if (serviceUuids != null) {
            // Check Wearables / Buds
            if (serviceUuids.any {
                    it.contains(SAMSUNG_AUDIO_SERVICE.drop(4).take(4)) ||
                            it.startsWith(SAMSUNG_AUDIO_SERVICE)
                }
            ) {
                // Service UUIDs are tested before the payload and the name. When the name is null,
                // a generic label fills the name field.
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Galaxy Buds",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.HEADPHONES,
                    manufacturer = "Samsung",
                    false
                )
            }

            if (serviceUuids.any {
                    it.contains(SAMSUNG_WATCH_SERVICE.drop(4).take(4)) ||
                            it.startsWith(SAMSUNG_WATCH_SERVICE)
                }
            ) {
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Galaxy Watch",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.SMART_WATCH,
                    manufacturer = "Samsung",
                    false
                )
            }

            // Hands-Free Profile: headphones by name, or audio when A2DP Source is also present
            if (serviceUuids.any { it.startsWith(HFP_SERVICE) }) {
                // These are case-insensitive substring tests, so any name containing "ear"
                // qualifies, such as "Gear" or "Earth".
                if (name != null && (name.contains("buds", ignoreCase = true) || name.contains("ear", ignoreCase = true))) {
                    return DeviceNameClassifier.DeviceIdentity(
                        displayName = name,
                        deviceModel = null,
                        deviceCategory = DeviceNameClassifier.DeviceCategory.HEADPHONES,
                        manufacturer = "Samsung",
                        false
                    )
                }
                // A2DP Source is only considered when HFP is also present. A2DP on its own never
                // classifies the device here.
                if (serviceUuids.any { it.startsWith(A2DP_SOURCE_SERVICE) }) {
                    return DeviceNameClassifier.DeviceIdentity(
                        displayName = name ?: "Samsung Audio",
                        deviceModel = null,
                        deviceCategory = DeviceNameClassifier.DeviceCategory.HEADPHONES,
                        manufacturer = "Samsung",
                        false
                    )
                }
            }

            // This matches "fff0" anywhere in the UUID string, not only as the 16-bit short ID.
            if (serviceUuids.any { it.contains("fff0") || it.startsWith(SAMSUNG_IOT_SERVICE) }) {
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Samsung Smart Home",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.SMART_HOME,
                    manufacturer = "Samsung",
                    false
                )
            }
        }

        // 2. Inspect Manufacturer Data Payload (length and first byte)
        if (payload != null && payload.isNotEmpty()) {
            // Kotlin bytes are signed, so the mask maps the value into 0..255. Without it, a byte
            // of 0xD0 would read as -48 and could never fall in the ranges below.
            val firstByte = payload[0].toInt() and 0xFF
            val payloadLen = payload.size

            // Checks run in order and the first match wins. A 16-byte payload whose first byte is
            // 3 is classed as a tracker here, even though it also fits the watch rule below.
            if (payloadLen >= 16 && firstByte in 1..3) {
                // SmartTag / tracker
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Galaxy SmartTag",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.TRACKER,
                    manufacturer = "Samsung",
                    false
                )
            }

            if (payloadLen in 12..30 && firstByte in 0x50..0x55) {
                // Galaxy Buds
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Galaxy Buds",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.HEADPHONES,
                    manufacturer = "Samsung",
                    false
                )
            }

            if (payloadLen in 10..16 && firstByte in 0x03..0x05) {
                // Galaxy Watch
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Galaxy Watch",
                    deviceModel = null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.SMART_WATCH,
                    manufacturer = "Samsung",
                    false
                )
            }

            // The model is set only when the original-case name starts with one of these prefixes.
            // Otherwise the model stays null.
            if (payloadLen in 6..12 && firstByte in 0x01..0x02) {
                // Smart TV; the name is taken as model when it looks like a model number
                return DeviceNameClassifier.DeviceIdentity(
                    displayName = name ?: "Samsung TV",
                    deviceModel = if (name != null && (
                            name.startsWith("UE") ||
                                    name.startsWith("UN") ||
                                    name.startsWith("QN") ||
                                    name.startsWith("SM-")
                                )
                    ) name else null,
                    deviceCategory = DeviceNameClassifier.DeviceCategory.SMART_TV,
                    manufacturer = "Samsung",
                    false
                )
            }
        }

        // 3. Fall back to model prefixes / keywords in the advertised name
        if (name != null) {
            val lowerName = name.lowercase(Locale.ROOT)
            // Locale.ROOT keeps lowercasing stable under locales with special case rules, such as
            // Turkish. TV is tested first, so a name containing "tv" wins over every category
            // below.
            if (lowerName.contains("tv") || lowerName.startsWith("ue") || lowerName.startsWith("un") ||
                lowerName.startsWith("qn") || lowerName.contains("oled") || lowerName.contains("qled") ||
                lowerName.contains("bravia") || lowerName.startsWith("gq") || lowerName.startsWith("lq")
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.SMART_TV, "Samsung", false)
            }
            // "sm-r1…" names are earbuds and are left to the headphones branch.
            if (lowerName.contains("watch") || lowerName.contains("gear") || lowerName.contains("galaxy watch") ||
                (lowerName.startsWith("sm-r") && !lowerName.startsWith("sm-r1"))
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.SMART_WATCH, "Samsung", false)
            }
            if (lowerName.contains("buds") || lowerName.contains("ear") || lowerName.contains("headphone") ||
                lowerName.startsWith("sm-r1")
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.HEADPHONES, "Samsung", false)
            }
            // "tag" is a plain substring, so any name containing it is classed as a tracker.
            if (lowerName.contains("tag") || lowerName.contains("smarttag") || lowerName.startsWith("sm-ot")) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.TRACKER, "Samsung", false)
            }
            if (lowerName.contains("speaker") || lowerName.contains("soundbar") || lowerName.startsWith("hw-")) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.SPEAKER, "Samsung", false)
            }
            // "ac " needs the trailing space, so a name that ends in "ac" does not match.
            if (lowerName.contains("fridge") || lowerName.contains("refrigerator") || lowerName.contains("washer") ||
                lowerName.contains("ac ") || lowerName.contains("air conditioner") || lowerName.contains("microwave")
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.SMART_HOME, "Samsung", false)
            }
            // The bare "nt" and "np" prefixes also claim any unrelated name that starts with those
            // letters.
            if (lowerName.startsWith("galaxy book") || lowerName.startsWith("samsung book") ||
                lowerName.startsWith("nt") || lowerName.startsWith("np")
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.LAPTOP, "Samsung", false)
            }
            if (lowerName.startsWith("galaxy tab") || lowerName.startsWith("samsung tab") ||
                lowerName.startsWith("sm-t") || lowerName.startsWith("tab")
            ) {
                return DeviceNameClassifier.DeviceIdentity(name, null, DeviceNameClassifier.DeviceCategory.TABLET, "Samsung", false)
            }
        }

        // Reached when nothing matched, including when the record, payload and name are all null
        // or the payload is empty.
        return null
    }
}
