package com.solvodor.app.ui.screens

/**
 * Sort order for devices: by signal strength or by first-seen time.
 */
enum class SortMode { RSSI, FIRST_SEEN }
