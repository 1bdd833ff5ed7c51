package com.solvodor.app.ui.theme

/**
 * The lower-case spelling of the colours in Color.kt, used by the radar, map, detail dialog and
 * top bar actions. Kept in its own file: both spellings would clash as JVM getters in one.
 */
val alertDanger = AlertDanger
val alertWarning = AlertWarning
val primary = Primary
val secondary = Secondary
val surface = Surface
val cardBackground = CardBackground
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val statusActive = StatusActive
val statusInactive = StatusInactive
