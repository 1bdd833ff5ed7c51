/*
 * Draws the scanner top bar's trailing actions: a sort button, a view-mode button and a
 * live/stopped indicator. The buttons write straight into the MutableState objects handed in by
 * the owning screen. That screen shares them, so a click triggers recomposition, which redraws
 * both icons from the new values. isScanning is only read, for the indicator. Content is an
 * extension on RowScope, so it can only be called from inside a Row scope.
 */
package com.solvodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.SignalWifiStatusbar4Bar
import androidx.compose.material.icons.outlined.SortByAlpha
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.solvodor.app.ui.theme.StatusActive
import com.solvodor.app.ui.theme.StatusInactive
import com.solvodor.app.ui.theme.TextMuted
import com.solvodor.app.ui.theme.TextSecondary

/** TopBar actions for ScannerScreen. */
class ScannerTopBarActions(
    private val sortMode: MutableState<SortMode>,
    private val viewMode: MutableState<ViewMode>,
    private val isScanning: State<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Toggles between two of the sort modes, RSSI and FIRST_SEEN.
        IconButton(onClick = {
            sortMode.value = if (sortMode.value == SortMode.RSSI) SortMode.FIRST_SEEN else SortMode.RSSI
        }) {
            // The icon shows the current sort mode. The when covers NAME and THREAT too, so a mode
            // set elsewhere still gets an icon. Clicking from any mode other than RSSI goes to
            // RSSI, for example NAME then RSSI.
            Icon(
                when (sortMode.value) {
                    SortMode.RSSI -> Icons.Outlined.SignalWifiStatusbar4Bar
                    SortMode.FIRST_SEEN -> Icons.Outlined.AccessTime
                    SortMode.NAME -> Icons.Outlined.SortByAlpha
                    SortMode.THREAT -> Icons.Outlined.Warning
                },
                contentDescription = "Sort mode",
                modifier = Modifier.size(22.dp),
                tint = TextSecondary
            )
        }

        // Cycles through the three view modes: LIST to RADAR to MAP and back to LIST, so three
        // clicks return to the starting mode.
        IconButton(onClick = {
            viewMode.value = when (viewMode.value) {
                ViewMode.LIST -> ViewMode.RADAR
                ViewMode.RADAR -> ViewMode.MAP
                ViewMode.MAP -> ViewMode.LIST
            }
        }) {
            // Unlike the sort button, this icon shows the mode the next click will switch to. In
            // RADAR it shows Map, and in MAP it shows List.
            Icon(
                when (viewMode.value) {
                    ViewMode.LIST -> Icons.Outlined.MyLocation
                    ViewMode.RADAR -> Icons.Outlined.Map
                    ViewMode.MAP -> Icons.Outlined.List
                },
                contentDescription = "Toggle view",
                modifier = Modifier.size(22.dp),
                tint = TextSecondary
            )
        }

        // The end padding keeps the status indicator away from the top bar's right edge.
        Row(
            modifier = Modifier.padding(end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dot and label both follow isScanning; when stopped the label uses TextMuted while
            // the dot uses StatusInactive.
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (isScanning.value) StatusActive else StatusInactive))
            // The 6dp gap separates the 8dp dot from its label.
            Spacer(Modifier.width(6.dp))
            Text(
                if (isScanning.value) "Live" else "Stopped",
                color = if (isScanning.value) StatusActive else TextMuted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
