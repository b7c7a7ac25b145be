/*
 * Shows a setup checklist for the app lock and polls permission state so the screen updates itself
 * after the user returns from system settings. A coroutine bumps a counter about every 900 ms, and
 * each bump re-runs the four checks keyed on it, which recomposes the cards, the status lines and
 * the continue button. Only the usage and overlay checks gate onDone. The battery card, the
 * device-specific section and the home screen section are advisory. The device-specific switch
 * value is kept in VaultStore so it survives leaving the screen.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.util.HomeMode
import com.quatedex.calc.util.OemHelper
import com.quatedex.calc.util.Permissions
import kotlinx.coroutines.delay

/** Setup screen that shows the state of every permission the lock needs. */
@Composable
fun SetupCheckScreen(
    store: VaultStore,
    onDone: () -> Unit,
    onTestGate: () -> Unit,
) {
    val context = LocalContext.current

    // Permission state is re-read on a timer.
    var tick by remember { mutableIntStateOf(0) }
    // Seeded once from the store on first composition. Later changes go through the switch, which
    // writes both this local copy (so the switch redraws) and the store (so the next visit starts
    // from it).
    var oemDone by remember { mutableStateOf(store.oemSetupDone) }
    // Keyed on Unit, so one loop runs for as long as the screen is composed and is cancelled with
    // it. Nothing else stops it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(900)
            tick++
        }
    }

    // Each remember is keyed on tick, so a new tick value throws away the cached result and calls
    // the check again. Reading tick here also recomposes this function, which re-reads the store
    // values shown further down.
    val usageGranted = remember(tick) { Permissions.hasUsageAccess(context) }
    val overlayGranted = remember(tick) { Permissions.hasOverlay(context) }
    val batteryIgnored = remember(tick) { OemHelper.isIgnoringBatteryOptimizations(context) }
    val isHome = remember(tick) { HomeMode.isDefault(context) }

    // Battery and home state are left out on purpose. They match the two cards marked required =
    // false or not shown as steps, so a phone that refuses the battery exemption can still
    // continue.
    val ready = usageGranted && overlayGranted

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Make it work on this phone", color = vaultText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Two permissions are required before the lock can cover an app. The rest keeps " +
                "the phone from stopping it in the background.",
            color = vaultMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )

        Spacer(Modifier.height(4.dp))

        // The step number is passed as text and only displayed. It does not order or link the
        // cards.
        StepCard(
            step = "1",
            title = "Usage access",
            description = "Lets the app see which app is open. Without it nothing can be watched.",
            granted = usageGranted,
            actionLabel = "Open",
            onAction = { Permissions.openUsageAccessSettings(context) },
            required = true,
        )
        StepCard(
            step = "2",
            title = "Display over other apps",
            description = "Lets the PIN screen draw on top of the locked app.",
            granted = overlayGranted,
            actionLabel = "Open",
            onAction = { Permissions.openOverlaySettings(context) },
            required = true,
        )
        StepCard(
            step = "3",
            title = "Run in the background",
            description = "Stops the phone from putting the lock to sleep.",
            granted = batteryIgnored,
            actionLabel = "Allow",
            onAction = {
                if (!OemHelper.requestIgnoreBatteryOptimizations(context)) {
                    OemHelper.openBatteryOptimizationList(context)
                }
            },
            required = false,
        )

        // This section appears only when the helper reports the device needs it. Its title, text
        // and button label all reuse skinName.
        if (OemHelper.needsExtraSetup) {
            Spacer(Modifier.height(6.dp))
            SectionTitle(OemHelper.skinName.uppercase() + " SETTINGS")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(vaultSurface)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(
                    "${OemHelper.skinName} stops background apps on its own schedule. " +
                        "Turn that off for this app once.",
                    color = vaultText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Steps are numbered from one for display. For example, the first entry at index 0
                // is shown as "1. " followed by the step text.
                OemHelper.steps().forEachIndexed { index, line ->
                    Text(
                        "${index + 1}. $line",
                        color = vaultMuted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                Spacer(Modifier.height(6.dp))
                // There is no way to detect whether autostart was actually enabled, which is why
                // the switch below records the user's own answer.
                OutlinedButton(
                    onClick = { OemHelper.openAutoStart(context) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open ${OemHelper.skinName} autostart") }

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("I have done these steps", color = vaultText, fontSize = 14.sp)
                    }
                    // Turning this switch on or off has no effect on ready or on the continue
                    // button.
                    Switch(
                        checked = oemDone,
                        onCheckedChange = {
                            oemDone = it
                            store.oemSetupDone = it
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        SectionTitle("TEST IT")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(vaultSurface)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(
                "The PIN screen should cover the whole screen, including the keys at the bottom. " +
                    "Your PIN dismisses it.",
                color = vaultMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = onTestGate, modifier = Modifier.fillMaxWidth()) {
                Text("Test the lock now")
            }
            Spacer(Modifier.height(10.dp))
            // The elvis operator binds before the if, so a known package always wins. With no
            // package seen yet, the text depends on usage access: true gives "Watching, nothing
            // seen yet.", and false explains that usage access is missing.
            Text(
                store.lastSeenPackage?.let { "Last app seen in front: $it" }
                    ?: if (usageGranted) "Watching, nothing seen yet."
                    else "Not watching yet: usage access is missing.",
                color = vaultMuted,
                fontSize = 11.sp,
            )
            // The count is re-read from the store on every tick-driven recomposition, so it rises
            // shortly after a lock is shown.
            Text(
                "Locks shown so far: ${store.gateCount}",
                color = vaultMuted,
                fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(6.dp))
        SectionTitle("HOME SCREEN")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(vaultSurface)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // isHome comes from the same polled checks, so after choosing this app in system
            // settings the text and button label flip within about a second.
            Text(
                if (isHome) "This app is your home screen now."
                else "Optional: make this app your home screen so locked apps disappear from the app list.",
                color = vaultText,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { HomeMode.openDefaultHomeSettings(context) }) {
                Text(if (isHome) "Change home app" else "Choose home app", color = vaultAccent)
            }
        }

        Spacer(Modifier.height(14.dp))
        // Disabled until both required checks pass. The label below explains why it is disabled,
        // because a greyed-out button alone gives no reason.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            enabled = ready,
        ) {
            Text(if (ready) "Continue to the vault" else "Grant the two permissions to continue")
        }

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws one permission row. Both the whole card and its trailing button call the same onAction, so
 * a tap anywhere on the card opens the matching settings.
 */
@Composable
private fun StepCard(
    step: String,
    title: String,
    description: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    required: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(vaultSurface)
            .clickable(onClick = onAction)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                step,
                modifier = Modifier.padding(end = 10.dp),
                color = vaultAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = vaultText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(description, color = vaultMuted, fontSize = 12.sp, lineHeight = 17.sp)
                // Three cases: granted shows "Allowed" in the accent colour. Otherwise, required
                // and optional steps get different wording but share the danger colour.
                Text(
                    if (granted) "Allowed" else if (required) "Required, not allowed yet" else "Not allowed yet",
                    color = if (granted) vaultAccent else vaultDanger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            TextButton(onClick = onAction) {
                // Once granted, the label changes to "Check" but the action stays the same, so the
                // user can reopen settings to confirm or revoke.
                Text(if (granted) "Check" else actionLabel, color = vaultAccent)
            }
        }
    }
}
