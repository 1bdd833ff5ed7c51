package com.solvodor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Vigil's dark palette. MapDisplay paints with the alert, primary and secondary values; they match
 * res/values/colors.xml.
 */
val AlertDanger = Color(0xFFFF4444)
val AlertWarning = Color(0xFFFFBB33)
val Primary = Color(0xFF6C5CE7)
val Secondary = Color(0xFF00CECE)
val Background = Color(0xFF0D1117)
val Surface = Color(0xFF161B22)
val CardBackground = Color(0xFF1F2630)
val TextPrimary = Color(0xFFF1F5F9)
val TextSecondary = Color(0xFFB4BCC8)
val TextMuted = Color(0xFF7D8794)
val StatusActive = Color(0xFF2ECC71)
val StatusInactive = Color(0xFF6B7280)
