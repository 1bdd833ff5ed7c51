package com.solvodor.app.scanner

import com.solvodor.app.scanner.ManufacturerDB.DeviceType
import com.solvodor.app.scanner.ManufacturerDB.ThreatLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ManufacturerDBTest {
    @Test fun classifyTakesTheFirstEntryInTierOrder() {
        assertEquals(ThreatLevel.THREAT, ManufacturerDB.classify(0x013F)!!.threatLevel)
        assertEquals(listOf("Sony Phone", "PlayStation", "Headphones", "TV"), ManufacturerDB.classify(0x00B0)!!.knownModels)
        assertEquals(DeviceType.TRACKER, ManufacturerDB.getDeviceType(0x00E0))
        assertEquals(-65, ManufacturerDB.getAlertThreshold(0x00E0))
    }

    @Test fun unlistedIdsGetDefaults() {
        assertEquals("Unknown (0x00AB)", ManufacturerDB.getCompanyName(0xAB))
        assertEquals("Tile", ManufacturerDB.getCompanyName(0x00E0))
        assertEquals(ThreatLevel.INFO, ManufacturerDB.getThreatLevel(0x1234))
        assertEquals(DeviceType.UNKNOWN, ManufacturerDB.getDeviceType(0x1234))
        assertEquals(-99, ManufacturerDB.getAlertThreshold(0x1234))
    }

    @Test fun customEntriesAreSeenOnlyThroughGetAllEntries() {
        val entry = ManufacturerDB.ManufacturerEntry(0x7777, "Custom Cam", DeviceType.SMART_GLASSES, ThreatLevel.THREAT)
        ManufacturerDB.addCustomEntry(entry)
        assertEquals(entry, ManufacturerDB.getAllEntries().last())
        assertNull(ManufacturerDB.classify(0x7777))
        assertFalse(0x7777 in ManufacturerDB.ALL_MONITORED_IDS)
    }
}
