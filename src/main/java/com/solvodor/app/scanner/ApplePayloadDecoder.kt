/*
 * Classifies Apple broadcasts from the first byte of their manufacturer-specific payload instead
 * of from the device name. classifyFromPayload turns that byte into an unsigned subtype, looks it
 * up in AppleDeviceType, and wraps a label and the entry's category into a
 * DeviceNameClassifier.DeviceIdentity. It returns null for empty input and for unmatched subtypes.
 * The enum's companion also maps raw subtype numbers straight to ManufacturerDB device types,
 * threat levels and an audio flag, without the enum lookup.
 */
package com.solvodor.app.scanner

/**
 * ApplePayloadDecoder
 * 
 * Decodes Apple Continuity Protocol payload bytes directly from
 * Manufacturer Specific Data (MSD) packets, so Apple devices can be classified
 * without relying on the OS-level Bluetooth device name.
 */
object ApplePayloadDecoder {

    /**
     * Same value as the Apple entry in ManufacturerDB.INFO_DEVICES, so isApple and that table
     * agree on which company ID is Apple.
     */
    private const val APPLE_COMPANY_ID = 0x004C

    /**
     * Glance into the raw MSD bytes of an Apple device broadcast to find its true product type.
     */
    fun classifyFromPayload(payload: ByteArray?): DeviceNameClassifier.DeviceIdentity? {
        // The payload needs at least one byte, because the subtype is read from index 0.
        if (payload == null || payload.isEmpty()) return null

        // Apple Continuity protocol starts with the subtype byte
        val subtype = payload[0].toInt() and 0xFF

        // The byte is masked to 0..255 first, so a byte of 0x9C (negative as a Kotlin Byte)
        // becomes 156, not -100. fromSubtype then matches the code, e.g. 0x0C gives AIRTAG and
        // 0x0C is also the only code toThreatLevel marks SUSPICIOUS.
        val appleType = AppleDeviceType.fromSubtype(subtype)

        // Unrecognised subtypes are left to the caller
        if (appleType == AppleDeviceType.UNKNOWN) return null

        // The labels repeat each enum displayName, except IBEACON_PAIRED, which is shown as
        // "iBeacon" instead of its own "iBeacon (Paired)".
        val displayName = when (appleType) {
            AppleDeviceType.IOS_DEVICE -> "iPhone / iPad"
            AppleDeviceType.APPLE_WATCH -> "Apple Watch"
            AppleDeviceType.MAC -> "Mac"
            AppleDeviceType.HOMEPOD -> "HomePod"
            AppleDeviceType.AIRTAG -> "AirTag"
            AppleDeviceType.AIRPODS -> "AirPods"
            AppleDeviceType.AIRPODS_PRO -> "AirPods Pro"
            AppleDeviceType.AIRPODS_MAX -> "AirPods Max"
            AppleDeviceType.AIRPODS_GEN3 -> "AirPods (3rd gen)"
            AppleDeviceType.NEW_IPAD -> "iPad"
            AppleDeviceType.APPLE_PENCIL -> "Apple Pencil"
            AppleDeviceType.NEARBY -> "Apple Device"
            AppleDeviceType.IBEACON, AppleDeviceType.IBEACON_PAIRED -> "iBeacon"
            else -> "Apple Device"
        }

        // Only the label and category vary per subtype; the other four arguments are the same for
        // every Apple result.
        return DeviceNameClassifier.DeviceIdentity(
            displayName,
            null,
            appleType.deviceCategory,
            "Apple",
            false
        )
    }

    /**
     * Compares the company ID only; no payload bytes are involved.
     */
    fun isApple(companyId: Int): Boolean = companyId == APPLE_COMPANY_ID

    // ----------------------------------------------------------------
    //  APPLE TYPE DEFINITIONS
    // ----------------------------------------------------------------

    enum class AppleDeviceType(
        val subtype: Int, 
        val displayName: String,
        val deviceCategory: DeviceNameClassifier.DeviceCategory
    ) {
        /**
         * Each entry pairs one subtype code with a label and category; fromSubtype depends on
         * every code being distinct.
         */
        AIRPODS       (0x07, "AirPods", DeviceNameClassifier.DeviceCategory.HEADPHONES),
        AIRPODS_PRO   (0x0A, "AirPods Pro", DeviceNameClassifier.DeviceCategory.HEADPHONES),
        AIRPODS_MAX   (0x0E, "AirPods Max", DeviceNameClassifier.DeviceCategory.HEADPHONES),
        AIRTAG        (0x0C, "AirTag", DeviceNameClassifier.DeviceCategory.TRACKER),
        IOS_DEVICE    (0x10, "iPhone / iPad", DeviceNameClassifier.DeviceCategory.PHONE),
        APPLE_WATCH   (0x12, "Apple Watch", DeviceNameClassifier.DeviceCategory.SMART_WATCH),
        MAC           (0x13, "Mac", DeviceNameClassifier.DeviceCategory.LAPTOP),
        HOMEPOD       (0x14, "HomePod", DeviceNameClassifier.DeviceCategory.SPEAKER),
        APPLE_PENCIL  (0x1A, "Apple Pencil", DeviceNameClassifier.DeviceCategory.UNKNOWN),
        NEARBY        (0x09, "Apple Device", DeviceNameClassifier.DeviceCategory.PHONE),
        IBEACON       (0x01, "iBeacon", DeviceNameClassifier.DeviceCategory.UNKNOWN),
        IBEACON_PAIRED(0x02, "iBeacon (Paired)", DeviceNameClassifier.DeviceCategory.UNKNOWN),
        NEW_IPAD      (0x15, "iPad", DeviceNameClassifier.DeviceCategory.TABLET),
        AIRPODS_GEN3  (0x0F, "AirPods (3rd gen)", DeviceNameClassifier.DeviceCategory.HEADPHONES),
        /**
         * With subtype -1, this entry never matches a masked byte (0..255), so it is reached only
         * through the fallback in fromSubtype.
         */
        UNKNOWN       (-1,   "Apple Device", DeviceNameClassifier.DeviceCategory.PHONE);

        companion object {
            /**
             * Scans the entries in declaration order and returns the first with an equal code.
             */
            fun fromSubtype(subtype: Int): AppleDeviceType =
                values().firstOrNull { it.subtype == subtype } ?: UNKNOWN

            /**
             * Also counts 0x18 and 0x19 as audio, though neither has an enum entry, so fromSubtype
             * returns UNKNOWN for them.
             */
            fun isAudio(subtype: Int): Boolean =
                subtype in listOf(0x07, 0x0A, 0x0E, 0x0F, 0x18, 0x19)

            /**
             * Works from the raw code, not the enum: 0x15 (NEW_IPAD) maps to PHONE, and any
             * unlisted code, such as 0x01 or 0x09, also falls through to PHONE.
             */
            fun toLegacyDeviceType(subtype: Int): ManufacturerDB.DeviceType = when (subtype) {
                0x07, 0x0A, 0x0E, 0x0F, 0x18, 0x19 -> ManufacturerDB.DeviceType.AUDIO
                0x0C              -> ManufacturerDB.DeviceType.TRACKER
                0x10, 0x15        -> ManufacturerDB.DeviceType.PHONE
                0x12              -> ManufacturerDB.DeviceType.WEARABLE
                0x13              -> ManufacturerDB.DeviceType.COMPUTER
                0x14              -> ManufacturerDB.DeviceType.IOT
                else              -> ManufacturerDB.DeviceType.PHONE
            }

            /**
             * Only the AirTag code is raised; every other subtype, known or not, stays INFO.
             */
            fun toThreatLevel(subtype: Int): ManufacturerDB.ThreatLevel = when (subtype) {
                0x0C              -> ManufacturerDB.ThreatLevel.SUSPICIOUS
                else              -> ManufacturerDB.ThreatLevel.INFO
            }
        }
    }
}
