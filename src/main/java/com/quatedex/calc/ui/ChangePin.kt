/*
 * Runs a three-step PIN change: the current PIN must pass store.checkPin, then a new PIN is taken,
 * then it must be typed again before it is saved, onChanged runs and onClose follows.
 */
package com.quatedex.calc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.quatedex.calc.data.VaultStore

@Composable
fun ChangePinFlow(store: VaultStore, onClose: () -> Unit, onChanged: () -> Unit) {
    // Only 0 and 1 are matched explicitly, so any other value shows the confirm screen.
    var step by remember { mutableStateOf(0) } // 0 current, 1 new, 2 confirm
    var newPin by remember { mutableStateOf("") }
    // A mismatch sets this and drops back to step 1, so the new-PIN screen shows it until a PIN is
    // entered there.
    var error by remember { mutableStateOf<String?>(null) }
    when (step) {
        0 -> PinEntryScreen("Enter your current PIN", null, error, false, onBiometric = {}, onPinEntered = {
            if (store.checkPin(it)) { step = 1; error = null } else error = "Wrong PIN."
        })
        1 -> PinEntryScreen("Choose a new PIN", "Four digits.", error, false, onBiometric = {}, onPinEntered = {
            newPin = it; step = 2; error = null
        })
        else -> PinEntryScreen("Enter the new PIN again", null, error, false, onBiometric = {}, onPinEntered = {
            if (it == newPin) {
                // Runs only when both entries match.
                store.setPin(it); onChanged(); onClose()
            } else { error = "Did not match. Start again."; newPin = ""; step = 1 }
        })
    }
}
