/*
 * Collects a four-digit PIN on a keypad and passes it to onPinEntered once complete. The digits
 * live only in local state: PinPad changes them through the digit and delete lambdas, and PinDots
 * shows how many are filled. A LaunchedEffect keyed on the PIN submits it and resets the state.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun PinEntryScreen(
    title: String,
    subtitle: String?,
    error: String?,
    biometricEnabled: Boolean,
    onPinEntered: (String) -> Unit,
    onBiometric: () -> Unit,
    modifier: Modifier = Modifier
) {
    var pin by remember { mutableStateOf("") }

    // Once four digits are in, briefly show the full dots, then clear and report the PIN
    LaunchedEffect(pin) {
        if (pin.length == 4) {
            // The value is copied because pin is cleared before the callback runs. If a delete
            // changes pin during the delay, the effect restarts and this submission is cancelled.
            val entered = pin
            delay(120)
            pin = ""
            onPinEntered(entered)
        }
    }

    // A fifth tap while four digits are held leaves pin unchanged, so the pending submission is
    // not cancelled.
    val onDigit: (Char) -> Unit = { c ->
        if (pin.length < 4) pin += c
    }
    // Delete on an empty PIN does nothing.
    val onDelete: () -> Unit = {
        if (pin.isNotEmpty()) pin = pin.dropLast(1)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(vaultBackground)
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = vaultText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = vaultMuted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(28.dp))
        // The 4 here must match the checks in the effect and in onDigit.
        PinDots(length = 4, filled = pin.length)
        Spacer(Modifier.height(14.dp))
        // The blank string still lays out one line of text, so the keypad keeps its position when
        // an error appears.
        Text(
            text = error ?: " ",
            color = vaultDanger,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(18.dp))
        PinPad(
            onDigit = onDigit,
            onBackspace = onDelete,
            onBiometric = if (biometricEnabled) onBiometric else null,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
