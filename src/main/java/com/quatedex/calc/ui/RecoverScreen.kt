/*
 * Walks the user through resetting the PIN in three steps: answer the stored security question,
 * type a new PIN, then type it again. A single step value chooses which view is drawn. The answer,
 * the first PIN and the error message live in remembered state that all the steps share. The PIN
 * is written to the store only when both entries match, and onRecovered runs after that write.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatedex.calc.data.VaultStore

@Composable
fun RecoverScreen(store: VaultStore, onCancel: () -> Unit, onRecovered: () -> Unit) {
    // step 0 = answer the question, 1 = new PIN, 2 = repeat new PIN
    var step by remember { mutableStateOf(0) }
    // These values survive recomposition through remember. The error value is shared by the answer
    // step and the repeat step.
    var answer by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var newPin by remember { mutableStateOf("") }

    // The question is read again on every recomposition. Null means the store holds no question,
    // so recovery cannot go on.
    val question = store.securityQuestion
    if (question == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(vaultBackground)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("No security question is set.", color = vaultText, fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onCancel) { Text("Back", color = vaultAccent) }
        }
        // Returning here keeps the step views from being drawn, since step 0 needs a non-null
        // question to show.
        return
    }

    when (step) {
        0 -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(vaultBackground)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Reset PIN", color = vaultText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            Text(question, color = vaultText, fontSize = 15.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = answer,
                onValueChange = { answer = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your answer") },
                singleLine = true,
            )
            // The message appears only after a wrong answer and is cleared when an answer is
            // accepted.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = vaultDanger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = {
                    if (store.checkAnswer(answer)) { error = null; step = 1 } else error = "That answer is not right."
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text("Next", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(8.dp))
            // Cancel leaves without touching the store, so the old PIN stays in force.
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel", color = vaultAccent) }
        }

        // Fingerprint is turned off and its callback does nothing. This step passes null as the
        // error, so a mismatch message set on the repeat step is not shown here.
        1 -> PinEntryScreen(
            title = "Choose a new PIN",
            subtitle = "Four digits.",
            error = null,
            biometricEnabled = false,
            onPinEntered = { newPin = it; step = 2 },
            onBiometric = {},
        )

        else -> PinEntryScreen(
            title = "Enter the new PIN again",
            subtitle = null,
            error = error,
            biometricEnabled = false,
            onPinEntered = { repeat ->
                if (repeat == newPin) {
                    // The PIN is saved before onRecovered runs, so the caller finds the new PIN
                    // already stored. For example, entries 1234 then 1234 save 1234, while 1234
                    // then 1243 save nothing.
                    store.setPin(repeat)
                    onRecovered()
                } else {
                    // The next submit on step 1 overwrites newPin, so the first entry is replaced.
                    // The error stays set and shows again once the repeat step is reached.
                    error = "Did not match. Start again."
                    step = 1
                }
            },
            onBiometric = {},
        )
    }
}
