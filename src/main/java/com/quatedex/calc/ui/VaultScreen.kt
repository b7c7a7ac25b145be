/*
 * Draws the vault that opens after the PIN is typed into the calculator: buttons to lock again,
 * change the PIN or open the setup check, the protection and fingerprint switches, the re-lock
 * mode, the log of failed PIN attempts and every launchable app with a lock switch. Every edit is
 * written to the store at once and then reported through onChanged. The values shown are read from
 * the store, keyed on a version counter that each write bumps, so a switch redraws at once and
 * entering the screen again starts from whatever is stored.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.quatedex.calc.data.AppInfo
import com.quatedex.calc.data.VaultStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Re-lock modes in display order, each with its plain name. */
private val delayOptions = listOf(
    VaultStore.DELAY_IMMEDIATE to "Immediately",
    VaultStore.DELAY_SCREEN_OFF to "When the screen turns off",
    VaultStore.DELAY_30S to "30 seconds",
)

@Composable
fun VaultScreen(
    store: VaultStore,
    apps: List<AppInfo>,
    onLock: () -> Unit,
    onChangePin: () -> Unit,
    onChanged: () -> Unit,
    onCheck: () -> Unit,
) {
    // Bumped after every write. Each read below is keyed on it, so the recomposition that follows
    // a write shows the stored value.
    var version by remember { mutableIntStateOf(0) }
    val protection = remember(version) { store.protectionEnabled }
    val biometric = remember(version) { store.biometricEnabled }
    val lockDelay = remember(version) { store.lockDelay }
    val attempts = remember(version) { store.failedAttempts() }
    val locked = remember(version) { store.getLockedPackages() }

    // Runs one write, then redraws and tells the caller.
    val edit: (() -> Unit) -> Unit = { write ->
        write()
        version++
        onChanged()
    }

    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    // The list arrives sorted by label, so both parts keep that order.
    val userApps = remember(apps) { apps.filterNot { it.isSystem } }
    val systemApps = remember(apps) { apps.filter { it.isSystem } }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(vaultBackground),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column {
                ScreenTitle("Vault", "Pick the apps that ask for your PIN.")
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = onLock, modifier = Modifier.weight(1f)) { Text("Lock") }
                    OutlinedButton(onClick = onChangePin, modifier = Modifier.weight(1f)) {
                        Text("Change PIN")
                    }
                }
                TextButton(onClick = onCheck) { Text("Check setup", color = vaultAccent) }
            }
        }

        item { SectionTitle("SETTINGS") }
        item {
            VaultCard {
                SwitchRow("Protection", "Locked apps ask for the PIN.", protection) { on ->
                    edit { store.protectionEnabled = on }
                }
                SwitchRow("Fingerprint", "Unlock with a fingerprint too.", biometric) { on ->
                    edit { store.biometricEnabled = on }
                }
                Spacer(Modifier.height(8.dp))
                Text("Lock again", color = vaultText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The whole row is the click target; the radio button only shows the state.
                delayOptions.forEach { (mode, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = lockDelay == mode,
                                onClick = { edit { store.lockDelay = mode } },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = lockDelay == mode, onClick = null)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            label,
                            color = vaultText,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 10.dp),
                        )
                    }
                }
            }
        }

        item { SectionTitle("FAILED ATTEMPTS") }
        item {
            VaultCard {
                if (attempts.isEmpty()) {
                    Text("No failed attempts.", color = vaultMuted, fontSize = 13.sp)
                } else {
                    // Already newest first, as the store keeps them.
                    attempts.forEach { time ->
                        Text(format.format(Date(time)), color = vaultDanger, fontSize = 13.sp)
                    }
                }
                TextButton(
                    onClick = { edit { store.clearFailedAttempts() } },
                    enabled = attempts.isNotEmpty(),
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Clear") }
            }
        }

        // The list is loaded by the caller and is empty until that load finishes.
        if (apps.isEmpty()) {
            item {
                Text("Loading apps…", color = vaultMuted, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
            }
        }
        for ((title, group) in listOf("APPS" to userApps, "SYSTEM APPS" to systemApps)) {
            if (group.isEmpty()) continue
            item { SectionTitle(title) }
            items(group, key = { it.packageName }) { app ->
                AppLockRow(app, app.packageName in locked) { on ->
                    edit { store.setLocked(app.packageName, on) }
                }
            }
        }
    }
}

/** Rounded surface card, the same as the sections of the setup check. */
@Composable
private fun VaultCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(vaultSurface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        content = content,
    )
}

/** Title and short description on the left, switch on the right. */
@Composable
private fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = vaultText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(description, color = vaultMuted, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** One app: icon, label and its lock switch. */
@Composable
private fun AppLockRow(app: AppInfo, locked: Boolean, onChange: (Boolean) -> Unit) {
    // Converted once per package; a failed conversion gives null and the plain box below.
    val bmp = remember(app.packageName) {
        try { app.icon.toBitmap(96, 96).asImageBitmap() } catch (e: Exception) { null }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(vaultSurface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)),
            )
        } else {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(vaultSurfaceHigh))
        }
        Spacer(Modifier.width(12.dp))
        Text(
            app.label,
            color = vaultText,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Switch(checked = locked, onCheckedChange = onChange)
    }
}
