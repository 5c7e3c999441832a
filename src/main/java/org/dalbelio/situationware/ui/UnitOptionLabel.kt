/*
 * Shows one unit option's label in a row, in bold when the shared unit state equals this option's
 * value.
 */
package org.dalbelio.situationware.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class UnitOptionLabel(
    private val u: String,
    private val lbl: String,
    private val zUnit: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        // zUnit.value is read during composition, so the label recomposes and changes weight
        // whenever another option writes zUnit.
        Text(
            lbl, fontSize = 12.sp,
            fontWeight = if (zUnit.value == u) FontWeight.Bold else FontWeight.Normal
        )
    }
}
