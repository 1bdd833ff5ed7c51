/*
 * Selects how devices are shown: list, radar or map.
 */
package com.solvodor.app.ui.screens

enum class ViewMode { LIST, RADAR, MAP }
