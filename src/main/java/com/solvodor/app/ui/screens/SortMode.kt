package com.solvodor.app.ui.screens

/**
 * Sort order for devices: by signal strength, first-seen time, name or threat level.
 */
enum class SortMode { RSSI, FIRST_SEEN, NAME, THREAT }
