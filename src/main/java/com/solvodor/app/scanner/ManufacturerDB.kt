/*
 * Holds a fixed table of Bluetooth company identifiers, each tagged with a name, device type,
 * threat level and optional model names, and answers lookups against it. Entries sit in three tier
 * lists that are joined in threat, suspicious, info order into ALL_ENTRIES, which every query
 * method scans. A lookup that misses falls back to INFO, UNKNOWN or a hex label instead of
 * failing, so callers never get an exception or null except from classify itself. A private
 * mutable list of custom entries is kept alongside and is merged with the built-in table only by
 * getAllEntries.
 */
package com.solvodor.app.scanner

/**
 * ManufacturerDB
 *
 * The core of VIGIL's detection intelligence.
 * Maps Bluetooth Company IDs (assigned by Bluetooth SIG) to:
 *   - Manufacturer name
 *   - Device type (smart glasses, tracker, phone, etc.)
 *   - Threat level
 *   - Known device models (where available)
 */
object ManufacturerDB {

    /**
     * label is text for display; alertThreshold is a per-tier number returned by
     * getAlertThreshold, -85 for THREAT, -65 for SUSPICIOUS and -99 for INFO, so THREAT alerts at
     * signals 20 units weaker than SUSPICIOUS does.
     */
    enum class ThreatLevel(val label: String, val alertThreshold: Int) {
        THREAT    ("🔴 Camera/Recorder", -85),   // alert even at weak signal
        SUSPICIOUS("🟡 Tracker",         -65),   // alert at medium signal
        /**
         * INFO also serves as the fallback tier for any company ID not in the table, in both
         * getThreatLevel and getAlertThreshold.
         */
        INFO      ("⚪ Device",          -99)
    }

    /**
     * category takes just three values: "privacy" for glasses and headsets, "tracker" for
     * trackers, and "normal" for every other type.
     */
    enum class DeviceType(val label: String, val category: String) {
        SMART_GLASSES ("Smart Glasses",         "privacy"),
        VR_HEADSET    ("VR Headset",            "privacy"),
        TRACKER       ("Bluetooth Tracker",     "tracker"),
        PHONE         ("Phone / Tablet",        "normal"),
        WEARABLE      ("Watch / Band",          "normal"),
        AUDIO         ("Headphones / Speaker",  "normal"),
        COMPUTER      ("Laptop / Computer",     "normal"),
        IOT           ("Smart Home",            "normal"),
        /**
         * Returned by getDeviceType for any company ID not in the built-in table.
         */
        UNKNOWN       ("BLE Device",            "normal")
    }

    /**
     * As a data class, two entries are equal when all five fields match; knownModels defaults to
     * an empty list, so entries built without it carry no model names.
     */
    data class ManufacturerEntry(
        val companyId:    Int,
        val name:         String,
        val deviceType:   DeviceType,
        val threatLevel:  ThreatLevel,
        val knownModels:  List<String> = emptyList()
    )

    // ---------------------------------------------------------------
    //  THREAT TIER — Smart glasses, VR headsets
    // ---------------------------------------------------------------
    val THREAT_DEVICES = listOf(

        // Meta / Facebook Technologies
        ManufacturerEntry(
            companyId   = 0x013F,
            name        = "Ray-Ban Meta",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Ray-Ban Meta", "Meta Wayfarer")
        ),
        ManufacturerEntry(
            companyId   = 0x02C0,
            name        = "Snap Spectacles",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Spectacles 3", "Spectacles 4", "Spectacles 5")
        ),
        ManufacturerEntry(
            companyId   = 0x0059,
            name        = "Google Glass",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Glass Enterprise 2")
        ),
        ManufacturerEntry(
            companyId   = 0x0111,
            name        = "Vuzix",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("M400", "Blade", "Shield")
        ),
        ManufacturerEntry(
            companyId   = 0x011D,
            name        = "RealWear",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Navigator 520")
        ),
        ManufacturerEntry(
            companyId   = 0x02A5,
            name        = "Xiaomi Smart Glasses",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Xiaomi Smart Glasses")
        ),
        ManufacturerEntry(
            companyId   = 0x030A,
            name        = "Samsung Glasses",
            deviceType  = DeviceType.SMART_GLASSES,
            threatLevel = ThreatLevel.THREAT
        ),

        // Microsoft — HoloLens
        ManufacturerEntry(
            companyId   = 0x0006,
            name        = "Microsoft HoloLens",
            deviceType  = DeviceType.VR_HEADSET,
            threatLevel = ThreatLevel.THREAT
        ),

        // HTC / Meta VR
        ManufacturerEntry(
            companyId   = 0x00F4,
            name        = "Meta Quest",
            deviceType  = DeviceType.VR_HEADSET,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Quest 2", "Quest 3", "Quest Pro")
        ),
        ManufacturerEntry(
            companyId   = 0x013B,
            name        = "HTC Vive",
            deviceType  = DeviceType.VR_HEADSET,
            threatLevel = ThreatLevel.THREAT,
            knownModels = listOf("Vive", "Vive Pro", "Vive Focus 3")
        ),
    )

    // ---------------------------------------------------------------
    //  SUSPICIOUS TIER — Bluetooth trackers
    // ---------------------------------------------------------------
    val SUSPICIOUS_DEVICES = listOf(

        // Tile
        ManufacturerEntry(
            companyId   = 0x00E0,
            name        = "Tile",
            deviceType  = DeviceType.TRACKER,
            threatLevel = ThreatLevel.SUSPICIOUS,
            knownModels = listOf("Tile Mate", "Tile Pro", "Tile Slim")
        ),
    )

    // ---------------------------------------------------------------
    //  INFO TIER — Common legitimate manufacturers
    // ---------------------------------------------------------------
    val INFO_DEVICES = listOf(
        ManufacturerEntry(0x004C, "Apple",           DeviceType.PHONE,   ThreatLevel.INFO,
            listOf("iPhone", "iPad", "Apple Watch", "Mac", "AirPods", "AirTag", "HomePod")),
        ManufacturerEntry(
            companyId   = 0x0075,
            name        = "Samsung",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Galaxy", "TV", "Watch", "SmartTag", "Buds")
        ),
        ManufacturerEntry(
            companyId   = 0x00B0,
            name        = "Sony",
            deviceType  = DeviceType.AUDIO,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Sony Phone", "PlayStation", "Headphones", "TV")
        ),
        ManufacturerEntry(0x000A, "Jabra",           DeviceType.AUDIO,   ThreatLevel.INFO),
        ManufacturerEntry(0x00A5, "Samsung Computer", DeviceType.COMPUTER, ThreatLevel.INFO),
        ManufacturerEntry(
            companyId   = 0x06F0,
            name        = "Huawei",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Huawei Phone", "Honor")
        ),
        ManufacturerEntry(0x0B97, "Honor",           DeviceType.PHONE,   ThreatLevel.INFO),
        ManufacturerEntry(
            companyId   = 0x02D9,
            name        = "OnePlus",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("OnePlus Phone")
        ),
        ManufacturerEntry(
            companyId   = 0x00E4,
            name        = "LG",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("LG Phone", "LG TV")
        ),
        ManufacturerEntry(
            companyId   = 0x00B0,
            name        = "Sony",
            deviceType  = DeviceType.AUDIO,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Sony Phone", "Sony Headphones", "PlayStation")
        ),
        ManufacturerEntry(
            companyId   = 0x06B2,
            name        = "Xiaomi / Redmi",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Xiaomi Phone", "Redmi", "Mi Band")
        ),
        ManufacturerEntry(
            companyId   = 0x014F,
            name        = "Huami / Amazfit",
            deviceType  = DeviceType.WEARABLE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Mi Band", "Amazfit Watch", "Zepp")
        ),
        ManufacturerEntry(0x012C, "Oppo",            DeviceType.PHONE,   ThreatLevel.INFO),
        ManufacturerEntry(0x00D6, "Vivo",            DeviceType.PHONE,   ThreatLevel.INFO),
        ManufacturerEntry(0x0139, "Asus",            DeviceType.COMPUTER, ThreatLevel.INFO),
        ManufacturerEntry(0x00F6, "Lenovo",          DeviceType.COMPUTER, ThreatLevel.INFO),
        ManufacturerEntry(0x00F2, "Nokia",           DeviceType.PHONE,   ThreatLevel.INFO),
        ManufacturerEntry(
            companyId   = 0x02C8,
            name        = "Nothing / CMF",
            deviceType  = DeviceType.PHONE,
            threatLevel = ThreatLevel.INFO,
            knownModels = listOf("Nothing Phone", "CMF")
        ),
    )

    // ---------------------------------------------------------------
    //  Combined database
    // ---------------------------------------------------------------
    val ALL_ENTRIES: List<ManufacturerEntry> =
        THREAT_DEVICES + SUSPICIOUS_DEVICES + INFO_DEVICES

    /** All company IDs in the built-in database */
    val ALL_MONITORED_IDS: Set<Int> = ALL_ENTRIES.map { it.companyId }.toSet()

    /**
     * Private and only appended to by addCustomEntry; nothing removes entries or filters out
     * duplicates.
     */
    private val customEntries = mutableListOf<ManufacturerEntry>()

    // ---------------------------------------------------------------
    //  Query API
    // ---------------------------------------------------------------

    fun classify(companyId: Int): ManufacturerEntry? {
        // Linear scan of the built-in table in tier order, returning the first matching entry or
        // null. Where an ID appears more than once, the earlier entry wins: 0x00B0 is listed twice
        // in INFO_DEVICES, and only the first Sony entry, with models "Sony Phone", "PlayStation",
        // "Headphones" and "TV", is ever returned.
        return ALL_ENTRIES.firstOrNull { it.companyId == companyId }
    }

    /**
     * For a miss, the ID is printed as four or more uppercase hex digits, e.g. 418 gives "1a2",
     * padded to "01a2", shown as "Unknown (0x01A2)"; an ID over 0xFFFF keeps all its digits.
     */
    fun getCompanyName(companyId: Int): String {
        return classify(companyId)?.name
            ?: "Unknown (0x${companyId.toString(16).padStart(4, '0').uppercase()})"
    }

    /**
     * A miss yields INFO, so an unknown ID is treated like the lowest tier instead of raising an
     * error.
     */
    fun getThreatLevel(companyId: Int): ThreatLevel {
        return classify(companyId)?.threatLevel ?: ThreatLevel.INFO
    }

    /**
     * A miss yields UNKNOWN, whose label is "BLE Device".
     */
    fun getDeviceType(companyId: Int): DeviceType {
        return classify(companyId)?.deviceType ?: DeviceType.UNKNOWN
    }

    /**
     * Reads the threshold through the entry's tier, e.g. Tile at 0x00E0 is SUSPICIOUS and gives
     * -65, while an ID absent from the table, such as 0x1234, gives INFO's -99.
     */
    fun getAlertThreshold(companyId: Int): Int {
        return classify(companyId)?.threatLevel?.alertThreshold ?: ThreatLevel.INFO.alertThreshold
    }

    /**
     * Entries added here show up in getAllEntries, but classify and the getters built on it scan
     * only ALL_ENTRIES, so they do not see this list.
     */
    fun addCustomEntry(entry: ManufacturerEntry) {
        customEntries.add(entry)
    }

    /**
     * Builds a new list on each call, with the built-in entries first and custom ones after them
     * in the order they were added.
     */
    fun getAllEntries(): List<ManufacturerEntry> = ALL_ENTRIES + customEntries
}
