/*
 * Maps a Bluetooth device's advertised name to a category, an optional manufacturer and a
 * custom-name flag by testing the name against an ordered table of wildcard patterns.
 * classifyByName reads the name, trims it and walks the table through matchPattern. The first
 * entry that matches becomes a DeviceIdentity, with extractModel and isCustomName filling in the
 * remaining fields. The table is the only shared state: it is read-only, and isCustomName scans
 * all of it again. looksLikeTV and samsungNameCategory are separate keyword checks on a raw name
 * and do not consult the table.
 */
package com.solvodor.app.scanner

import android.bluetooth.BluetoothDevice

/**
 * Comprehensive device name database for identifying BLE devices by their advertised name.
 * Covers Samsung, Apple, Google, Xiaomi, Sony, LG, OnePlus, and generic device types.
 */
object DeviceNameClassifier {

    /**
     * Result of a successful classification. displayName holds the trimmed advertised name,
     * deviceModel and manufacturer may be null, and isCustomName is true only when no table
     * entry's core text appears anywhere in the name.
     */
    data class DeviceIdentity(
        val displayName: String,
        val deviceModel: String?,
        val deviceCategory: DeviceCategory,
        val manufacturer: String?,
        val isCustomName: Boolean
    )

    /**
     * label holds the human-readable text for each category; the table and samsungNameCategory
     * choose among these constants.
     */
    enum class DeviceCategory(val label: String) {
        SMART_TV("Smart TV"),
        PHONE("Smartphone"),
        TABLET("Tablet"),
        LAPTOP("Laptop / PC"),
        SMART_WATCH("Smart Watch"),
        FITNESS_BAND("Fitness Band"),
        HEADPHONES("Headphones"),
        SPEAKER("Bluetooth Speaker"),
        SMART_GLASSES("Smart Glasses"),
        VR_HEADSET("VR Headset"),
        TRACKER("Tracker"),
        CAMERA("Camera"),
        GAMING_CONSOLE("Gaming Console"),
        SMART_HOME("Smart Home Device"),
        KEYBOARD("Keyboard / Mouse"),
        CAR("Car / Vehicle"),
        WEARABLE("Wearable"),
        UNKNOWN("Bluetooth Device"),
    }

    // ── Name database ─────────────────────────────────────────────────────────

    data class NamePattern(
        val pattern: String,         // supports * wildcard
        val category: DeviceCategory,
        val manufacturer: String?
    )

    /**
     * Order is priority: classifyByName stops at the first match, so an entry only applies to
     * names that no earlier entry caught. For example, "Car Audio Speaker" reaches "*Speaker*"
     * before "*Car*" and is classified as SPEAKER. A name containing "tv" anywhere hits the second
     * entry, "*TV*", and becomes SMART_TV with a null manufacturer before any brand entry is
     * tried. A new entry therefore has to sit above any broader entry it overlaps.
     */
    private val namePatterns: List<NamePattern> = listOf(
        // ── TVs ───────────────────────────────────────────────────────────
        NamePattern("Samsung * TV", DeviceCategory.SMART_TV, "Samsung"),
        NamePattern("*TV*", DeviceCategory.SMART_TV, null),
        NamePattern("*TELEVISION*", DeviceCategory.SMART_TV, null),
        NamePattern("*QLED*", DeviceCategory.SMART_TV, null),

        // ── Apple ────────────────────────────────────────────────────────
        NamePattern("iPhone*", DeviceCategory.PHONE, "Apple"),
        NamePattern("iPad*", DeviceCategory.TABLET, "Apple"),
        NamePattern("Apple Watch*", DeviceCategory.SMART_WATCH, "Apple"),
        NamePattern("MacBook*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("MacBook Pro*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("MacBook Air*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("iMac*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("Mac Mini*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("Mac Pro*", DeviceCategory.LAPTOP, "Apple"),
        NamePattern("AirPods*", DeviceCategory.HEADPHONES, "Apple"),
        NamePattern("AirPods Pro*", DeviceCategory.HEADPHONES, "Apple"),
        NamePattern("AirPods Max*", DeviceCategory.HEADPHONES, "Apple"),
        NamePattern("HomePod*", DeviceCategory.SPEAKER, "Apple"),
        NamePattern("Apple TV*", DeviceCategory.SMART_HOME, "Apple"),

        // ── Samsung phones ─────────────────────────────────────────────── 
        NamePattern("Galaxy S*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Galaxy A*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Galaxy Z*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Galaxy Note*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Galaxy M*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Galaxy F*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("SM-*", DeviceCategory.PHONE, "Samsung"),
        NamePattern("Samsung *", DeviceCategory.PHONE, "Samsung"),

        // ── Samsung wearables ────────────────────────────────────────────
        NamePattern("Galaxy Watch*", DeviceCategory.SMART_WATCH, "Samsung"),
        NamePattern("Galaxy Buds*", DeviceCategory.HEADPHONES, "Samsung"),
        NamePattern("Galaxy Fit*", DeviceCategory.FITNESS_BAND, "Samsung"),
        NamePattern("Samsung Watch*", DeviceCategory.SMART_WATCH, "Samsung"),

        // ── Samsung TV model numbers ─────────────────────────────────────
        NamePattern("UE*", DeviceCategory.SMART_TV, "Samsung"),
        NamePattern("UN*", DeviceCategory.SMART_TV, "Samsung"),
        NamePattern("QN*", DeviceCategory.SMART_TV, "Samsung"),
        NamePattern("Samsung Soundbar*", DeviceCategory.SPEAKER, "Samsung"),

        // ── Google ────────────────────────────────────────────────────────
        NamePattern("Pixel *", DeviceCategory.PHONE, "Google"),
        NamePattern("Pixel * Pro*", DeviceCategory.PHONE, "Google"),
        NamePattern("Nest*", DeviceCategory.SMART_HOME, "Google"),
        NamePattern("Chromecast*", DeviceCategory.SMART_HOME, "Google"),

        // ── Xiaomi phones ─────────────────────────────────────────────────
        NamePattern("Mi *", DeviceCategory.PHONE, "Xiaomi"),
        NamePattern("Redmi *", DeviceCategory.PHONE, "Xiaomi"),
        NamePattern("POCO *", DeviceCategory.PHONE, "Xiaomi"),
        NamePattern("Xiaomi *", DeviceCategory.PHONE, "Xiaomi"),

        // ── Xiaomi wearables ──────────────────────────────────────────────
        NamePattern("Mi Band*", DeviceCategory.FITNESS_BAND, "Xiaomi"),
        NamePattern("Mi Smart Band*", DeviceCategory.FITNESS_BAND, "Xiaomi"),
        NamePattern("Redmi Watch*", DeviceCategory.SMART_WATCH, "Xiaomi"),
        NamePattern("Xiaomi TV*", DeviceCategory.SMART_TV, "Xiaomi"),
        NamePattern("Mi TV*", DeviceCategory.SMART_TV, "Xiaomi"),
        NamePattern("Amazfit*", DeviceCategory.SMART_WATCH, "Xiaomi"),
        NamePattern("Mi Watch*", DeviceCategory.SMART_WATCH, "Xiaomi"),
        NamePattern("Xiaomi Watch*", DeviceCategory.SMART_WATCH, "Xiaomi"),
        NamePattern("Mi Pad*", DeviceCategory.TABLET, "Xiaomi"),
        NamePattern("Redmi Pad*", DeviceCategory.TABLET, "Xiaomi"),

        // ── OnePlus ────────────────────────────────────────────────────────
        NamePattern("OnePlus *", DeviceCategory.PHONE, "OnePlus"),
        NamePattern("OnePlus Nord*", DeviceCategory.PHONE, "OnePlus"),

        // ── OPPO / Realme ─────────────────────────────────────────────────
        NamePattern("OPPO *", DeviceCategory.PHONE, "OPPO"),
        NamePattern("Realme *", DeviceCategory.PHONE, "Realme"),

        // ── Sony ──────────────────────────────────────────────────────────
        NamePattern("Xperia *", DeviceCategory.PHONE, "Sony"),
        NamePattern("Sony *", DeviceCategory.PHONE, "Sony"),
        NamePattern("WH-1000X*", DeviceCategory.HEADPHONES, "Sony"),
        NamePattern("WF-1000X*", DeviceCategory.HEADPHONES, "Sony"),
        NamePattern("Sony TV*", DeviceCategory.SMART_TV, "Sony"),
        NamePattern("BRAVIA*", DeviceCategory.SMART_TV, "Sony"),
        NamePattern("PlayStation*", DeviceCategory.GAMING_CONSOLE, "Sony"),
        NamePattern("DUALSHOCK*", DeviceCategory.GAMING_CONSOLE, "Sony"),

        // ── LG ────────────────────────────────────────────────────────────
        NamePattern("LG *", DeviceCategory.PHONE, "LG"),
        NamePattern("LG TV*", DeviceCategory.SMART_TV, "LG"),
        NamePattern("OLED*", DeviceCategory.SMART_TV, null),

        // ── Huawei ────────────────────────────────────────────────────────
        NamePattern("HUAWEI *", DeviceCategory.PHONE, "Huawei"),
        NamePattern("Huawei *", DeviceCategory.PHONE, "Huawei"),
        NamePattern("Honor *", DeviceCategory.PHONE, "Honor"),

        // ── Nokia ────────────────────────────────────────────────────────
        NamePattern("Nokia *", DeviceCategory.PHONE, "Nokia"),

        // ── Microsoft ─────────────────────────────────────────────────────
        NamePattern("Surface *", DeviceCategory.LAPTOP, "Microsoft"),
        NamePattern("Xbox*", DeviceCategory.GAMING_CONSOLE, "Microsoft"),

        // ── Laptops by brand ──────────────────────────────────────────────
        NamePattern("Lenovo *", DeviceCategory.LAPTOP, "Lenovo"),
        NamePattern("ThinkPad*", DeviceCategory.LAPTOP, "Lenovo"),
        NamePattern("IdeaPad*", DeviceCategory.LAPTOP, "Lenovo"),
        NamePattern("HP *", DeviceCategory.LAPTOP, "HP"),
        NamePattern("HP Elite*", DeviceCategory.LAPTOP, "HP"),
        NamePattern("Dell *", DeviceCategory.LAPTOP, "Dell"),
        NamePattern("XPS *", DeviceCategory.LAPTOP, "Dell"),
        NamePattern("Latitude*", DeviceCategory.LAPTOP, "Dell"),
        NamePattern("ASUS *", DeviceCategory.LAPTOP, "Asus"),
        NamePattern("ROG *", DeviceCategory.LAPTOP, "Asus"),
        NamePattern("TUF *", DeviceCategory.LAPTOP, "Asus"),
        NamePattern("ZenBook*", DeviceCategory.LAPTOP, "Asus"),

        // ── Generic audio ─────────────────────────────────────────────────
        NamePattern("*Buds*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Headphone*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Earphone*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Earbuds*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Speaker*", DeviceCategory.SPEAKER, null),
        NamePattern("*Soundbar*", DeviceCategory.SPEAKER, null),
        NamePattern("*JBL*", DeviceCategory.SPEAKER, null),
        NamePattern("*Bose*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Sennheiser*", DeviceCategory.HEADPHONES, null),
        NamePattern("*Beats*", DeviceCategory.HEADPHONES, null),

        // ── Generic wearables ─────────────────────────────────────────────
        NamePattern("*Watch*", DeviceCategory.SMART_WATCH, null),
        NamePattern("*Band*", DeviceCategory.FITNESS_BAND, null),
        NamePattern("*Fitbit*", DeviceCategory.FITNESS_BAND, null),
        NamePattern("*Garmin*", DeviceCategory.SMART_WATCH, null),

        // ── Generic computers ─────────────────────────────────────────────
        NamePattern("DESKTOP-*", DeviceCategory.LAPTOP, null),
        NamePattern("LAPTOP-*", DeviceCategory.LAPTOP, null),
        NamePattern("*-PC*", DeviceCategory.LAPTOP, null),
        NamePattern("*-Computer*", DeviceCategory.LAPTOP, null),

        // ── Trackers ─────────────────────────────────────────────────────
        NamePattern("AirTag*", DeviceCategory.TRACKER, "Apple"),
        NamePattern("*SmartTag*", DeviceCategory.TRACKER, null),
        NamePattern("Tile*", DeviceCategory.TRACKER, "Tile"),

        // ── Cars ─────────────────────────────────────────────────────────
        NamePattern("*Car*", DeviceCategory.CAR, null),
        NamePattern("*BMW*", DeviceCategory.CAR, null),
        NamePattern("*Mercedes*", DeviceCategory.CAR, null),
        NamePattern("*Audi*", DeviceCategory.CAR, null),
        NamePattern("*Tesla*", DeviceCategory.CAR, null),
        NamePattern("*Toyota*", DeviceCategory.CAR, null),
        NamePattern("*Hyundai*", DeviceCategory.CAR, null),
        NamePattern("*Honda*", DeviceCategory.CAR, null),

        // ── Keyboards / mice ─────────────────────────────────────────────
        NamePattern("*Keyboard*", DeviceCategory.KEYBOARD, null),
        NamePattern("*Mouse*", DeviceCategory.KEYBOARD, null),
        NamePattern("*Logitech*", DeviceCategory.KEYBOARD, null),

        // ── Smart glasses ─────────────────────────────────────────────────
        NamePattern("*Ray-Ban*", DeviceCategory.SMART_GLASSES, "Meta"),
        NamePattern("*Meta*", DeviceCategory.SMART_GLASSES, null),
        NamePattern("*Spectacles*", DeviceCategory.SMART_GLASSES, "Snap"),
        NamePattern("*Glass*", DeviceCategory.SMART_GLASSES, null),
    )

    /**
     * Try to identify a device by its advertised name.
     * Returns null if name doesn't match any known pattern.
     */
    fun classifyByName(device: BluetoothDevice): DeviceIdentity? {
        // A device that reports no name cannot be classified, so null is returned at once.
        val name = device.name ?: return null
        // Trimming keeps leading or trailing spaces from defeating prefix and exact matches. The
        // trimmed form is also what gets stored as displayName and passed to the helpers.
        val cleanName = name.trim()

        // Linear scan in table order. For example, "Galaxy Watch4" passes the Galaxy
        // S/A/Z/Note/M/F, "SM-*" and "Samsung *" entries without matching, then stops at "Galaxy
        // Watch*", giving SMART_WATCH with manufacturer Samsung.
        for (np in namePatterns) {
            if (matchPattern(cleanName, np.pattern)) {
                return DeviceIdentity(
                    displayName    = cleanName,
                    deviceModel    = extractModel(cleanName, np),
                    deviceCategory = np.category,
                    manufacturer   = np.manufacturer,
                    isCustomName   = isCustomName(cleanName)
                )
            }
        }
        // No entry matched, so callers get null rather than an identity carrying UNKNOWN.
        return null
    }

    /**
     * Treats a * only at the start, at the end, or at both ends as a wildcard; a * anywhere else
     * is compared as a literal character. Every branch ignores case.
     */
    private fun matchPattern(name: String, pattern: String): Boolean {
        return when {
            // Both ends are wildcards, so the core text may appear anywhere; "*JBL*" matches "Flip
            // JBL 5".
            pattern.startsWith("*") && pattern.endsWith("*") ->
                name.contains(pattern.removeSurrounding("*"), ignoreCase = true)
            // Only a leading wildcard, so the rest must end the name.
            pattern.startsWith("*") ->
                name.endsWith(pattern.removePrefix("*"), ignoreCase = true)
            // The prefix is trimmed after the * is removed, so "Pixel *" becomes
            // startsWith("Pixel"). As a result "Pixelbook" matches as well as "Pixel 7", and "Mi
            // *" matches any name that begins with "Mi".
            pattern.endsWith("*") ->
                name.startsWith(pattern.removeSuffix("*").trim(), ignoreCase = true)
            else ->
                name.equals(pattern, ignoreCase = true)
        }
    }

    /**
     * Only entries whose pattern starts with "SM-" produce a model, and then the whole trimmed
     * name is used as the model. Every other path, including the Samsung branch below, returns
     * null.
     */
    private fun extractModel(name: String, match: NamePattern): String? {
        // If name starts with SM-xxxx it's a model number
        if (match.pattern.startsWith("SM-")) return name
        if (match.manufacturer == "Samsung" && !match.pattern.contains("TV") && !match.pattern.contains("Buds")) {
            if (match.pattern.contains("Watch")) return null
            return null
        }
        return null
    }

    /**
     * Check if the device uses a custom name (not the manufacturer's default).
     */
    private fun isCustomName(name: String): Boolean {
        // Lower-casing both the name and each pattern core makes the check case-insensitive.
        val lower = name.lowercase()
        // If it contains generic model words, it's likely a default name
        val defaultIndicators = namePatterns.any { np ->
            val p = np.pattern.trim('*').lowercase()
            // Each pattern is stripped only of '*', so "Pixel *" leaves "pixel " with its space.
            // Very short cores such as "ue", "un", "tv" or "car" match inside unrelated words, and
            // contains already covers the startsWith case. For example, "My Blue Buds" is
            // classified by "*Buds*" and reported as not custom, because both "buds" and the "ue"
            // in "Blue" appear in it.
            lower.startsWith(p) || lower.contains(p)
        }
        // True only when no core from any table entry appears anywhere in the name.
        return !defaultIndicators
    }

    // ── Samsung-specific helpers ───────────────────────────────────────────────

    /**
     * Returns true if the device name strongly suggests it's a TV.
     */
    fun looksLikeTV(name: String?): Boolean {
        // A missing name is treated as not a TV.
        if (name == null) return false
        val lower = name.lowercase()
        // A plain keyword test, independent of the pattern table. "soundbar" also counts as
        // TV-like, and because "tv" is tested as a bare substring, any name containing those two
        // letters qualifies.
        return lower.contains("tv") ||
               lower.contains("television") ||
               lower.contains("oled") ||
               lower.contains("qled") ||
               lower.contains("bravia") ||
               lower.contains("soundbar")
    }

    /**
     * Get Samsung-specific category hint from name
     */
    fun samsungNameCategory(name: String?): DeviceCategory? {
        // A missing name yields null, the same result as a name with no keyword.
        if (name == null) return null
        val lower = name.lowercase()
        // Branches are tested top to bottom and the first true one wins, so a name that fits
        // several keyword groups gets the category of the earliest.
        return when {
            // "ue", "un" and "qn" are tested as substrings anywhere in the name, not as prefixes.
            // For example, "Blue Speaker" contains "ue" and returns SMART_TV before the speaker
            // branch is reached.
            lower.contains("tv") || lower.contains("ue") || lower.contains("un") || lower.contains("qn") -> DeviceCategory.SMART_TV
            // This branch runs before the headphone one, so a name containing "gear" becomes
            // SMART_WATCH even though it also contains "ear".
            lower.contains("watch") || lower.contains("gear") -> DeviceCategory.SMART_WATCH
            // "ear" alone matches any name containing those letters that got past the earlier
            // branches.
            lower.contains("buds") || lower.contains("ear") || lower.contains("headphone") -> DeviceCategory.HEADPHONES
            lower.contains("speaker") || lower.contains("soundbar") -> DeviceCategory.SPEAKER
            // Any name containing "smarttag" also contains "tag", so the first test alone decides
            // this branch.
            lower.contains("tag") || lower.contains("smarttag") -> DeviceCategory.TRACKER
            // "ac " needs a following space, so "ac" at the very end of a name does not match.
            // Names that reach this point without any keyword return null.
            lower.contains("refrigerator") || lower.contains("fridge") || lower.contains("washer") || lower.contains("ac ") -> DeviceCategory.SMART_HOME
            else -> null
        }
    }
}
