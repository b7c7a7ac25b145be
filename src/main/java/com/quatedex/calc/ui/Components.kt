/*
 * Compose building blocks for a PIN entry screen and its headings. PinPad holds no state and only
 * reports presses through onDigit and onBackspace. The entered count reaches PinDots only through
 * its filled argument, so the dots and the keypad stay in step only as far as the caller keeps
 * that count current. Digit and icon keys share one size, shape and surface, so every grid column
 * lines up. FingerprintGlyph is drawn inside IconKey and scales to whatever size it is given.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared building blocks: the circular PIN dot row, the 4x3 keypad, and the
// small text primitives.

/** Row of empty/filled circles showing how many PIN digits have been entered. */
@Composable
fun PinDots(length: Int, filled: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Dots are laid out left to right, and the first filled of them are active: length 4 with
        // filled 2 fills dots 0 and 1. A filled value above length fills every dot, and zero or a
        // negative value fills none.
        for (i in 0 until length) {
            val active = i < filled
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (active) vaultAccent else Color.Transparent)
                    .border(1.5.dp, if (active) vaultAccent else vaultMuted, CircleShape),
            )
        }
    }
}

/**
 * 4x3 keypad: 1-9, then [fingerprint | 0 | backspace]. The fingerprint key is
 * only rendered when [onBiometric] is given; otherwise its slot stays empty.
 */
@Composable
fun PinPad(
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
    onBiometric: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // chunked(3) splits these labels into rows 1-3, 4-6 and 7-9. Each label is one character, so
    // k[0] is the digit passed to onDigit.
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9")
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        keys.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Every key gets weight 1f, so the three keys in a row split the width equally,
                // leaving 14dp gaps between them.
                row.forEach { k ->
                    PadKey(
                        label = k,
                        modifier = Modifier.weight(1f),
                        onClick = { onDigit(k[0]) },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Without a biometric handler, the Spacer takes the same weight as a key. This keeps 0
            // in the middle column and backspace in the right column, under the grid above.
            if (onBiometric != null) {
                IconKey(
                    modifier = Modifier.weight(1f),
                    onClick = onBiometric,
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            PadKey(label = "0", modifier = Modifier.weight(1f), onClick = { onDigit('0') })
            IconKey(
                modifier = Modifier.weight(1f),
                onClick = onBackspace,
                backspace = true,
            )
        }
    }
}

@Composable
private fun PadKey(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded 20dp corners.
    Box(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(vaultSurface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = vaultText, fontSize = 26.sp, fontWeight = FontWeight.Medium)
    }
}

/** Key showing the backspace symbol when [backspace] is set, the fingerprint mark otherwise. */
@Composable
private fun IconKey(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    backspace: Boolean = false,
) {
    // Height, corner radius and surface match PadKey, so icon keys line up with the digit keys in
    // the bottom row.
    Box(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(vaultSurface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (backspace) {
            Text("⌫", color = vaultMuted, fontSize = 24.sp)
        } else {
            FingerprintGlyph(color = vaultAccent, modifier = Modifier.size(28.dp))
        }
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so it always applies inside whatever the
    // caller sets.
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = vaultMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
    )
}

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            title,
            color = vaultText,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The 6dp gap is added only with a subtitle, so a title-only heading has no trailing
        // space.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = vaultMuted, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Minimal fingerprint mark drawn with nested arcs.
 */
@Composable
fun FingerprintGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke width scales with the smaller side: at 28dp it is 0.075 × 28 = 2.1dp.
        val stroke = Stroke(width = 0.075f * size.minDimension)
        val w = size.width
        val h = size.height
        // Angles are in degrees, measured clockwise from three o'clock. Sweeping 140 from 200 ends
        // at 340, so each open arc (useCenter false) covers the upper part of its oval.
        val start = 200f
        val sweep = 140f
        // All three bounding boxes are centred horizontally: 0.12 + 0.76/2 = 0.26 + 0.48/2 = 0.39
        // + 0.22/2 = 0.5 of the width. Their vertical centres step down from 0.48 to 0.52 to 0.56,
        // so the inner arcs sit lower and nest.
        drawArc(color, start, sweep, false, Offset(w * 0.12f, h * 0.05f), Size(w * 0.76f, h * 0.86f), style = stroke)
        drawArc(color, start, sweep, false, Offset(w * 0.26f, h * 0.22f), Size(w * 0.48f, h * 0.60f), style = stroke)
        drawArc(color, start, sweep, false, Offset(w * 0.39f, h * 0.38f), Size(w * 0.22f, h * 0.36f), style = stroke)
    }
}
