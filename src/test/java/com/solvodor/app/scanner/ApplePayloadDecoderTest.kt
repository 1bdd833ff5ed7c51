package com.solvodor.app.scanner

import com.solvodor.app.scanner.ApplePayloadDecoder.AppleDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplePayloadDecoderTest {
    @Test fun knownSubtypeGivesItsNameAndCategoryOthersGiveNull() {
        val airTag = ApplePayloadDecoder.classifyFromPayload(byteArrayOf(0x0C, 0x19))!!
        assertEquals(listOf<Any?>("AirTag", DeviceNameClassifier.DeviceCategory.TRACKER, "Apple"),
            listOf(airTag.displayName, airTag.deviceCategory, airTag.manufacturer))
        assertEquals("iBeacon", ApplePayloadDecoder.classifyFromPayload(byteArrayOf(0x02))!!.displayName)
        assertNull(ApplePayloadDecoder.classifyFromPayload(byteArrayOf(0xFF.toByte())))
        assertNull(ApplePayloadDecoder.classifyFromPayload(byteArrayOf()))
        assertNull(ApplePayloadDecoder.classifyFromPayload(null))
    }

    @Test fun companionHelpers() {
        assertTrue(ApplePayloadDecoder.isApple(0x004C))
        assertFalse(ApplePayloadDecoder.isApple(0x0075))
        assertTrue(AppleDeviceType.isAudio(0x18))
        assertFalse(AppleDeviceType.isAudio(0x10))
        assertEquals(ManufacturerDB.DeviceType.WEARABLE, AppleDeviceType.toLegacyDeviceType(0x12))
        assertEquals(ManufacturerDB.DeviceType.PHONE, AppleDeviceType.toLegacyDeviceType(0x1A))
        assertEquals(ManufacturerDB.ThreatLevel.SUSPICIOUS, AppleDeviceType.toThreatLevel(0x0C))
        assertEquals(ManufacturerDB.ThreatLevel.INFO, AppleDeviceType.toThreatLevel(0x07))
    }
}
