package com.solvodor.app.scanner

import com.solvodor.app.TestScans.record
import com.solvodor.app.scanner.DeviceNameClassifier.DeviceCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SamsungPayloadDecoderTest {
    private fun byUuids(name: String?, vararg uuids: Int) =
        SamsungPayloadDecoder.classifySamsung(null, name, record(uuids = uuids.toList()))

    private fun byPayload(name: String?, size: Int, first: Int) =
        SamsungPayloadDecoder.classifySamsung(ByteArray(size).also { it[0] = first.toByte() }, name, null)

    private fun summary(identity: DeviceNameClassifier.DeviceIdentity?) =
        identity?.let { listOf(it.displayName, it.deviceCategory, it.deviceModel) }

    @Test fun serviceUuidBranches() {
        assertEquals(listOf("Galaxy Buds", DeviceCategory.HEADPHONES, null), summary(byUuids(null, 0xFD5A)))
        assertEquals(listOf("Galaxy Watch", DeviceCategory.SMART_WATCH, null), summary(byUuids(null, 0xFE8C)))
        assertEquals(listOf("Buds Live", DeviceCategory.HEADPHONES, null), summary(byUuids("Buds Live", 0x111E)))
        assertEquals(listOf("Samsung Audio", DeviceCategory.HEADPHONES, null), summary(byUuids(null, 0x111E, 0x110A)))
        assertEquals(listOf("Samsung Smart Home", DeviceCategory.SMART_HOME, null), summary(byUuids(null, 0xFFF0)))
        assertNull(byUuids(null, 0x111E))
        assertNull(byUuids(null, 0x180F))
    }

    @Test fun payloadBranches() {
        assertEquals(listOf("Galaxy SmartTag", DeviceCategory.TRACKER, null), summary(byPayload(null, 16, 0x03)))
        assertEquals(listOf("Galaxy Buds", DeviceCategory.HEADPHONES, null), summary(byPayload(null, 12, 0x50)))
        assertEquals(listOf("Galaxy Watch", DeviceCategory.SMART_WATCH, null), summary(byPayload(null, 10, 0x04)))
        assertEquals(listOf("QN90A", DeviceCategory.SMART_TV, "QN90A"), summary(byPayload("QN90A", 6, 0x01)))
        assertEquals(listOf("Samsung TV", DeviceCategory.SMART_TV, null), summary(byPayload(null, 6, 0x01)))
        assertNull(byPayload(null, 5, 0x01))
    }

    @Test fun nameFallbacksAndNoMatch() {
        val expected = mapOf(
            "Living TV" to DeviceCategory.SMART_TV, "Gear S3" to DeviceCategory.SMART_WATCH,
            "Buds2" to DeviceCategory.HEADPHONES, "Smart Tag" to DeviceCategory.TRACKER,
            "HW-Q990B" to DeviceCategory.SPEAKER, "Family fridge" to DeviceCategory.SMART_HOME,
            "Galaxy Book3" to DeviceCategory.LAPTOP, "Galaxy Tab S9" to DeviceCategory.TABLET
        )
        expected.forEach { (name, category) ->
            assertEquals(name, category, SamsungPayloadDecoder.classifySamsung(null, name, null)?.deviceCategory)
        }
        assertNull(SamsungPayloadDecoder.classifySamsung(null, "Lamp", null))
        assertNull(SamsungPayloadDecoder.classifySamsung(null, null, null))
        assertTrue(SamsungPayloadDecoder.isSamsung(0x0075))
        assertFalse(SamsungPayloadDecoder.isSamsung(0x004C))
    }
}
