/*
 * The vault's dark Material 3 theme and its palette, the same colours LockOverlay draws with.
 */
package com.quatedex.calc.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val vaultBackground = Color(0xFF0B0E11)
val vaultSurface = Color(0xFF151A1F)
/** A step lighter than vaultSurface, for raised keys. */
val vaultSurfaceHigh = Color(0xFF1F262D)
val vaultText = Color(0xFFE8EEF3)
val vaultMuted = Color(0xFF8C9AA6)
val vaultAccent = Color(0xFF7FD4FF)
val vaultDanger = Color(0xFFFF6B6B)

@Composable
fun VaultTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = vaultAccent,
            onPrimary = Color(0xFF04222E),
            background = vaultBackground,
            onBackground = vaultText,
            surface = vaultSurface,
            onSurface = vaultText,
            onSurfaceVariant = vaultMuted,
            error = vaultDanger,
        ),
        content = content,
    )
}
