/*
 * Renders a calculator keypad and display whose state lives in three remembered values (input,
 * result and error), changed only by the local helpers clearAll, append, equals and backspace that
 * the key handlers call. Pressing equals first offers an all-digit, four-character input to
 * onTryUnlock and clears the screen if it returns true; otherwise the text goes to
 * CalculatorEngine.evaluate, and a null return shows Error. Long-pressing AC calls onForgotPin.
 * CalcKey draws each round key and picks its colours from its label.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatedex.calc.data.CalculatorEngine

@Composable
fun CalculatorScreen(onTryUnlock: (String) -> Boolean, onForgotPin: () -> Unit) {
    // Remembered across recompositions: input is the expression shown, result is the last
    // evaluated value, and error makes the display read Error until the next key clears it.
    var input by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    fun clearAll() { input = ""; result = ""; error = false }

    // Appends one key's text with guards: an operator cannot start the input, and a second
    // operator replaces the first, so "7+" then "×" gives "7×".
    fun append(s: String) {
        if (error) clearAll()
        // prevent two ops in a row etc (simple guard)
        val last = input.lastOrNull()
        if (s[0].isOperator() && input.isEmpty()) return
        if (s[0].isOperator() && last.isOperator()) {
            input = input.dropLast(1) + s; return
        }
        if (s == "." ) {
            // ensure only one decimal in current number
            val num = input.takeLastWhile { it.isDigit() || it == '.' }
            if (num.contains('.')) return
            // A point with no digits before it becomes "0.", so "12+" then "." gives "12+0."; a
            // point is refused if the current number already has one, as in "3.5".
            if (num.isEmpty()) { input += "0."; return }
        }
        // Appends stop once input is longer than 40 characters; the operator and point branches
        // above return before reaching this check.
        if (input.length > 40) return
        input += s
        // Any edit makes the earlier result stale, so it is cleared.
        result = ""
    }

    fun equals() {
        if (input.isEmpty()) return
        // Check for the unlock PIN before evaluating: if the whole input is a four-digit PIN
        if (input.filter{it.isDigit()} == input && input.length == 4) {
            // If onTryUnlock returns false, the four digits fall through and are evaluated like
            // any other number.
            if (onTryUnlock(input)) { clearAll(); return }
        }
        // On success the value replaces the input, so further keys continue from it; result then
        // equals input.
        val evaluated = CalculatorEngine.evaluate(input)
        if (evaluated == null) { error = true; result = "" }
        else { result = evaluated; input = evaluated; error = false }
    }

    fun backspace() {
        // While an error shows, backspace acts like AC.
        if (error) { clearAll(); return }
        input = input.dropLast(1)
        result = ""
    }

    Column(
        modifier = Modifier.fillMaxSize().background(vaultBackground).padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start,
    ) {
        // Display
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomEnd) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // Switches to 40sp once the input passes 12 characters, so long expressions fit in
                // two lines.
                Text(
                    text = if (error) "Error" else input.ifEmpty { "0" },
                    color = if (error) vaultDanger else vaultText,
                    fontSize = if (input.length > 12) 40.sp else 56.sp,
                    fontWeight = FontWeight.Light,
                    textAlign = TextAlign.End,
                    maxLines = 2
                )
                Spacer(Modifier.height(10.dp))
                // Blank whenever result is empty or matches input, as it does right after equals.
                Text(
                    text = if (result.isNotEmpty() && result != input) "= $result" else "",
                    color = vaultMuted,
                    fontSize = 22.sp,
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(18.dp))

        // Keys
        val rows = listOf(
            listOf("AC", "⌫", "%", "÷"),
            listOf("7", "8", "9", "×"),
            listOf("4", "5", "6", "−"),
            listOf("1", "2", "3", "+"),
            listOf("0", ".", "=")
        )
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            rows.forEachIndexed { ri, row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // The last row is laid out by hand so the zero key gets weight 2, twice the
                    // width of the point and equals keys.
                    if (ri == 4) {
                        CalcKey("0", Modifier.weight(2f), flag = true) { append("0") }
                        CalcKey(".", Modifier.weight(1f), flag = true) { append(".") }
                        CalcKey("=", Modifier.weight(1f), accent = true) { equals() }
                    } else {
                        for (label in row) {
                            // AC clears on tap and calls onForgotPin on long press; every other
                            // key appends its own label.
                            when (label) {
                                "⌫" -> CalcKey("⌫", Modifier.weight(1f)) { backspace() }
                                "AC" -> CalcKey("AC", Modifier.weight(1f), onLongClick = onForgotPin) { clearAll() }
                                else -> CalcKey(label, Modifier.weight(1f)) { append(label) }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Extension on a nullable Char so input.lastOrNull() can be tested directly; null is not an
 * operator.
 */
private fun Char?.isOperator() = this == '+' || this == '−' || this == '×' || this == '÷' || this == '%'

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CalcKey(
    label: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    flag: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // Accent wins; operator, AC and backspace keys get the raised surface, while digits and the
    // point get the plain one.
    val bg = when {
        accent -> vaultAccent
        label in listOf("+", "−", "×", "÷", "%") -> vaultSurfaceHigh
        label in listOf("AC", "⌫") -> vaultSurfaceHigh
        else -> vaultSurface
    }
    // Dark text on the accent key, and the normal text colour elsewhere.
    val fg = if (accent) Color(0xFF04222E) else vaultText
    // Clipping comes before background so the fill is circular; a null onLongClick leaves long
    // press with no action.
    val base = modifier
        .height(72.dp)
        .clip(CircleShape)
        .background(bg)
        .combinedClickable(onLongClick = onLongClick, onClick = onClick)
    Box(modifier = base, contentAlignment = Alignment.Center) {
        Text(label, color = fg, fontSize = 28.sp, fontWeight = FontWeight.Medium)
    }
}
