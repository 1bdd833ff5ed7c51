package com.solvodor.app.scanner

import com.solvodor.app.TestScans.adapter
import com.solvodor.app.scanner.DeviceNameClassifier.DeviceCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceNameClassifierTest {
    private fun classify(name: String?) = DeviceNameClassifier.classifyByName(
        adapter.getRemoteDevice("AA:00:00:00:00:01").also { shadowOf(it).setName(name) }
    )

    @Test fun patternsMatchByPrefixSubstringAndExactTextIgnoringCase() {
        with(classify("  IPHONE 15 ")!!) {
            assertEquals(listOf<Any?>("IPHONE 15", DeviceCategory.PHONE, "Apple"), listOf(displayName, deviceCategory, manufacturer))
        }
        assertEquals(DeviceCategory.SMART_GLASSES, classify("my ray-ban glasses")!!.deviceCategory)
        assertEquals("Meta", classify("my ray-ban glasses")!!.manufacturer)
        // A '*' inside a pattern is literal: only this exact text matches "Samsung * TV".
        assertEquals("Samsung", classify("samsung * tv")!!.manufacturer)
        assertNull(classify(null))
        assertNull(classify("   "))
        assertNull(classify("Kitchen"))
    }

    @Test fun modelOnlyForSmNamesAndCustomNameOnlyWithoutPatternText() {
        assertEquals("SM-G991B", classify("SM-G991B")!!.deviceModel)
        assertNull(classify("Galaxy S23")!!.deviceModel)
        assertTrue(classify("Minimal Lamp")!!.isCustomName)
        assertFalse(classify("Galaxy Buds Pro")!!.isCustomName)
        assertFalse(classify("iPhone 15")!!.isCustomName)
    }

    @Test fun looksLikeTvAndSamsungNameCategory() {
        assertTrue(DeviceNameClassifier.looksLikeTV("Living room OLED"))
        assertTrue(DeviceNameClassifier.looksLikeTV("Soundbar"))
        assertFalse(DeviceNameClassifier.looksLikeTV("Phone"))
        assertFalse(DeviceNameClassifier.looksLikeTV(null))
        val expected = mapOf(
            "Soundbar" to DeviceCategory.SMART_TV, "Gear S3" to DeviceCategory.SMART_WATCH,
            "Buds Pro" to DeviceCategory.HEADPHONES, "Speaker" to DeviceCategory.SPEAKER,
            "Smarttag" to DeviceCategory.TRACKER, "Family fridge" to DeviceCategory.SMART_HOME, "Lamp" to null
        )
        expected.forEach { (name, category) -> assertEquals(name, category, DeviceNameClassifier.samsungNameCategory(name)) }
        assertNull(DeviceNameClassifier.samsungNameCategory(null))
    }
}
