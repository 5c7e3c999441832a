/*
 * Shows a dialog with three ways to choose a color: tapping a fixed palette swatch, tapping a
 * recently used swatch, or dragging a hue slider and pressing Select. Swatch taps pass the
 * swatch's own string straight to onPick. The slider only changes local hue state, which is turned
 * into a "#RRGGBB" string and passed to onPick when Select is pressed. Both swatch rows highlight
 * the swatch whose string matches current, ignoring case.
 */
package org.dalbelio.situationware.ui

import android.graphics.Color as AColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Color picker: a quick-pick swatch palette, recently used colors, and a
 * rainbow hue slider. Returns the chosen "#RRGGBB". Hue is mapped to a color
 * with the platform's HSV conversion.
 */
val QUICK_COLORS = listOf(
    "#E74C3C", "#E67E22", "#F1C40F", "#2ECC71", "#1ABC9C",
    "#3498DB", "#9B59B6", "#FFFFFF", "#000000",
)

// Falls back to red when the hex string can't be parsed.
private fun parse(hex: String): Color =
    try {
        // parseColor returns an ARGB Int, which Compose's Color(Int) takes directly; a string
        // without a leading "#" or with an unsupported length throws into the catch.
        Color(AColor.parseColor(hex))
    } catch (e: Exception) {
        Color.Red
    }

@Composable
private fun Swatch(hex: String, selected: Boolean, onPick: (String) -> Unit) {
    // Clipping before background makes the fill follow the rounded corners; the selected swatch
    // gets a 3dp near-black border, the others a faint 1dp one.
    Box(
        Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(parse(hex))
            .border(
                if (selected) 3.dp else 1.dp,
                if (selected) Color(0xFF111111) else Color(0x33000000),
                RoundedCornerShape(5.dp)
            )
            .clickable { onPick(hex) }
    )
}

@Composable
private fun SwatchRow(colors: List<String>, current: String, onPick: (String) -> Unit) {
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Matching ignores case, so a current of "#e74c3c" still marks the "#E74C3C" palette
        // entry; a color in both lists is marked in both rows.
        colors.forEach { Swatch(it, it.equals(current, ignoreCase = true), onPick) }
    }
}

@Composable
fun ColorPickerDialog(
    current: String,
    recent: List<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Hue starts at 0 (red) each time the dialog enters composition, not at current, and is kept
    // only across recompositions.
    var hue by remember { mutableStateOf(0f) }
    // Saturation and value are fixed at 1, so only fully saturated colors come out: hue 120 gives
    // #00FF00. Masking with 0xFFFFFF drops the alpha byte, so "%06X" prints six digits rather than
    // an eight-digit value with a leading FF.
    val hueHex = remember(hue) {
        val argb = AColor.HSVToColor(floatArrayOf(hue, 1f, 1f))
        "#%06X".format(argb and 0xFFFFFF)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(hueHex) }) { Text("Select") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Pick color") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Quick pick", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                SwatchRow(QUICK_COLORS, current, onPick)

                // The Recent heading and row are left out entirely when the list is empty.
                if (recent.isNotEmpty()) {
                    Text("Recent", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    SwatchRow(recent, current, onPick)
                }

                Spacer(Modifier.height(8.dp))
                Text("Rainbow", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Slider(value = hue, onValueChange = { hue = it }, valueRange = 0f..360f)
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preview is recomputed from hueHex whenever the slider moves.
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(parse(hueHex))
                            .border(1.dp, Color(0x33000000), RoundedCornerShape(5.dp))
                    )
                    Text(hueHex)
                }
            }
        }
    )
}
