package com.solvodor.app

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.solvodor.app.TestScans.app
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Test fun startShowsScannerScreenAndAsksForPermissions() {
        val scenario = launch()
        rule.onNodeWithText("VIGIL").assertExists()
        listOf("Devices", "Alerts", "Threats", "Not scanning", "Scan").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Tap the button below", substring = true).assertExists()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)))
        }
    }
}
