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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Walks the user through three stages held in remembered state: pick a PIN, retype it, then set a
 * security question and answer. Nothing leaves this function until onDone receives the confirmed
 * PIN with the trimmed question and answer.
 */
@Composable
fun SetupScreen(onDone: (pin: String, q: String, a: String) -> Unit) {
    var step by remember { mutableStateOf(0) }          // 0: first PIN, 1: confirm, 2: security
    // Holds the step-0 PIN while the user retypes it. This value, not the retyped one, is what
    // onDone receives, and it is wiped when the two entries differ.
    var firstPin by remember { mutableStateOf("") }
    var pinEntry by remember { mutableStateOf("") }
    var question by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    // One message slot shared by every stage. A PIN mismatch sets it and it shows on the restarted
    // first-PIN screen, the next accepted PIN clears it, and the security form reuses it for its
    // own checks.
    var error by remember { mutableStateOf<String?>(null) }

    // Both PIN stages feed this, and the current step decides whether the PIN is stored as the
    // first entry or compared against it.
    fun submitPin(pin: String) {
        if (step == 0) {
            firstPin = pin
            pinEntry = ""
            error = null
            step = 1
        } else {
            if (pin == firstPin) {
                pinEntry = ""
                error = null
                step = 2
            } else {
                pinEntry = ""
                error = "PIN did not match. Try again."
                step = 0
                firstPin = ""
            }
        }
    }

    // Steps 0 and 1 draw the same PIN screen with different text. The early return keeps the
    // security form from composing until the PIN is confirmed.
    if (step < 2) {
        val title = if (step == 0) "Create your 4-digit PIN" else "Enter the same PIN again"
        val subtitle = if (step == 0) {
            "This PIN opens the vault. On the calculator screen, type it and press =."
        } else {
            "Type the same four digits to confirm."
        }
        PinEntryScreen(
            title,
            subtitle,
            error,
            false,
            { submitPin(it) },
            {},
        )
        return
    }

    // Step 2: security question + answer
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(vaultBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Security question",
            color = vaultText,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "If you forget the PIN, this question resets it.",
            color = vaultMuted,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(20.dp))

        OutlinedTextField(
            value = question,
            onValueChange = { question = it },
            label = { Text("Question") },
            placeholder = {
                Text(
                    "e.g. What is your dog's name?",
                    color = vaultMuted.copy(alpha = 0.6f),
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it },
            label = { Text("Answer") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
            ),
        )

        // Only reached at step 2, so error here was either cleared by the successful confirm or
        // set by a failed click below. Typing in the fields does not clear it.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = vaultDanger, fontSize = 13.sp)
        }

        Spacer(Modifier.height(22.dp))

        Button(
            onClick = {
                when {
                    // Checks run in order and only the first failure is shown. Whitespace is
                    // trimmed before counting, so "  ab " counts as 2 characters and is rejected,
                    // and an answer of only spaces counts as empty. The values passed to onDone
                    // are trimmed the same way.
                    question.trim().length < 3 -> error = "Write a question first."
                    answer.trim().length < 1 -> error = "Write an answer first."
                    else -> onDone(firstPin, question.trim(), answer.trim())
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) { Text("Save and open vault") }

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Tip: the security answer is not case sensitive.",
            color = vaultMuted,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
