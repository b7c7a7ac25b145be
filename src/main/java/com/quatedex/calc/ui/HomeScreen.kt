/*
 * Draws a launcher-style home screen with a clock, a search field, a four-column grid of installed
 * apps, and a bottom dock next to a shortcut that starts MainActivity. HomeScreen loads the app
 * list off the main thread. It reloads that list and the store's locked set each time the
 * lifecycle owner resumes, then filters the list by the search text and by whether hidden apps are
 * revealed. Locked packages stay out of the grid and dock until a four-character search entry
 * passes store.checkPin, which sets showHidden until Hide clears it. AppTile draws every cell, and
 * launchPackage starts the tapped app.
 */
package com.quatedex.calc.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quatedex.calc.MainActivity
import com.quatedex.calc.data.AppInfo
import com.quatedex.calc.data.VaultStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(store: VaultStore) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var apps by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var showHidden by remember { mutableStateOf(false) }
    // remember keeps only the first read of the store, so later lock changes appear only after the
    // ON_RESUME refresh below.
    var locked by remember { mutableStateOf(store.getLockedPackages()) }
    // Serves only as the key of the loading effect: each increment cancels and restarts it, so the
    // installed-app list is read again.
    var tick by remember { mutableIntStateOf(0) }

    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed first;
    // onDispose keeps the observer from outliving the composition.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                locked = store.getLockedPackages()
                // When the observer is added to an owner that is already resumed, the lifecycle
                // replays ON_RESUME, so tick also rises right after the first composition.
                tick++
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(tick) {
        // The load runs on the IO dispatcher and the result is assigned back in the effect's own
        // context; if tick changes mid-load, that coroutine is cancelled and its result is never
        // assigned.
        apps = withContext(Dispatchers.IO, loadInstalledApps(context))
    }

    var nowText by remember { mutableStateOf("") }
    var dateText by remember { mutableStateOf("") }
    // Keyed on Unit, so the loop lives as long as HomeScreen stays composed and is cancelled at
    // its delay when it leaves. Because it refreshes every ten seconds, the shown minute can trail
    // the real one by up to about ten seconds.
    LaunchedEffect(Unit) {
        val t = SimpleDateFormat("HH:mm", Locale.getDefault())
        val d = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
        while (true) {
            val n = Date(); nowText = t.format(n); dateText = d.format(n)
            delay(10_000)
        }
    }

    BackHandler(enabled = false) {}

    // Recomputed on every recomposition. An app passes only if the query is blank or its label
    // contains the query ignoring case, and also hidden apps are revealed or its package is not
    // locked; e.g. query "ma" with a locked "Maps" and showHidden false leaves Maps out.
    val visible = apps.filter { app ->
        val matchesQuery = query.isBlank() || app.label.contains(query, ignoreCase = true)
        val isLocked = locked.contains(app.packageName)
        val passesHiddenGate = showHidden || !isLocked
        matchesQuery && passesHiddenGate
    }

    // Dock suggestions: well-known packages, in this order.
    val dock = remember(apps, locked, showHidden) {
        // If two entries share a package name, associateBy keeps the last one.
        val byPkg = apps.associateBy { it.packageName }
        val preferred = listOf(
            "com.android.dialer", "com.google.android.dialer",
            "com.android.phone",
            "com.google.android.apps.messaging", "com.android.mms",
            "com.whatsapp", "com.android.chrome",
            "com.android.camera2", "com.google.android.GoogleCamera",
            "com.oplus.camera"
        )
        // Lookups keep the listed order and drop packages that are not installed. The filter
        // applies the grid's lock rule but ignores the query, and at most five survive; e.g. with
        // the first, fourth and seventh listed packages installed and the fourth locked, the dock
        // holds the first and seventh.
        preferred.mapNotNull { byPkg[it] }
            .distinctBy { it.packageName }
            .filter { showHidden || !locked.contains(it.packageName) }
            .take(5)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(vaultBackground, Color(0xFF0E1519), vaultBackground)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // System-bar insets are applied before the horizontal padding, so content clears both bars
        // and then gets its side margins.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(18.dp))

            // Big clock — phone-style lock screen widget
            Text(nowText, color = vaultText, fontSize = 46.sp)
            Text(dateText, color = vaultMuted, fontSize = 13.sp)

            Spacer(Modifier.height(18.dp))

            // Search field
            OutlinedTextField(
                value = query,
                onValueChange = {
                    // 4-digit PIN entry promotes to "show hidden apps"
                    if (it.length == 4 && store.checkPin(it)) {
                        // checkPin is asked only when the text is exactly four characters long. On
                        // a match the field is cleared instead of keeping those characters, so the
                        // grid then shows every app unfiltered; any other text, including a failed
                        // four-character entry, becomes the query.
                        showHidden = true; query = ""
                    } else query = it
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search apps") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
            )

            // Notice while hidden apps are visible
            if (!showHidden) {
                // Keeps a small gap under the field when the notice row is absent.
                Spacer(Modifier.height(6.dp))
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Hidden apps are showing.",
                        color = vaultMuted, fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Clears only showHidden; the locked set is untouched, so locked apps leave
                    // the grid and dock on the next recomposition.
                    TextButton(onClick = { showHidden = false }) { Text("Hide") }
                }
            }

            // App grid — fills remaining space
            if (visible.isEmpty()) {
                // weight(1f) makes the empty-state box take the grid's share of the height,
                // keeping the dock at the bottom.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // With a blank query the list is empty while the first load is pending or when
                    // every app is locked, and both cases show the PIN hint.
                    Text(
                        if (query.isNotBlank()) "Nothing matches \"$query\"."
                        else "No apps to show. Type your PIN in the search box to see the hidden ones.",
                        color = vaultMuted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Items are keyed by package name so tiles keep their identity while filtering
                    // changes; keys within one grid must be unique.
                    items(visible.size, key = { visible[it].packageName }) { idx ->
                        val app = visible[idx]
                        // Grid tiles pass the real lock state, so revealed hidden apps carry the
                        // badge.
                        AppTile(app = app, locked = locked.contains(app.packageName)) {
                            launchPackage(context, app.packageName)
                        }
                    }
                }
            }

            // Bottom dock; when no well-known app is found a spacer takes its place.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (dock.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(26.dp))
                            .background(Color(0x14FFFFFF))
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Dock tiles always pass locked as false, so no badge shows there;
                        // weight(1f) splits the dock width evenly among up to five tiles.
                        dock.forEach { app ->
                            AppTile(
                                app = app,
                                locked = false,
                                modifier = Modifier.weight(1f),
                                hideLabel = true
                            ) { launchPackage(context, app.packageName) }
                        }
                    }
                    // Either branch leaves OwnAppButton at the right end: the dock or the weighted
                    // spacer absorbs the remaining width.
                    Spacer(Modifier.width(10.dp))
                } else {
                    Spacer(Modifier.weight(1f))
                }

                // Always-visible shortcut back into our own calculator.
                // Pulls our own launcher icon; tap to relaunch MainActivity.
                OwnAppButton(context)
            }
        }
    }
}

/** Starts the launch activity of the given package, if it has one. */
internal fun launchPackage(context: Context, pkg: String) {
    // Packages without a launchable activity return here with no effect.
    val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return
    // NEW_TASK lets the start succeed from a non-Activity context; RESET_TASK_IF_NEEDED lets an
    // app already running in the background come forward in its launch state where the platform
    // decides it should.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    // Any exception from the start is dropped, so a failed tap does nothing visible.
    try { context.startActivity(launch) } catch (_: Exception) {}
}

/** Phone-style tappable app cell. Optional `hideLabel` keeps the dock compact. */
@Composable
internal fun AppTile(
    app: AppInfo,
    locked: Boolean,
    modifier: Modifier = Modifier,
    hideLabel: Boolean = false,
    onClick: () -> Unit
) {
    // The conversion runs once per package name rather than on each recomposition; a throwing
    // conversion yields null, which selects the plain placeholder box.
    val bmp = remember(app.packageName) {
        try { app.icon.toBitmap(112, 112).asImageBitmap() } catch (_: Exception) { null }
    }
    // Dock tiles use the smaller size to fit five across beside the shortcut button.
    val tileSize = if (hideLabel) 40.dp else 46.dp
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // BottomEnd places the lock badge over the icon's lower right corner.
        Box(contentAlignment = Alignment.BottomEnd) {
            if (bmp != null) {
                Image(
                    bitmap = bmp, contentDescription = app.label,
                    modifier = Modifier.size(tileSize).clip(RoundedCornerShape(13.dp))
                )
            } else {
                Box(
                    Modifier
                        .size(tileSize)
                        .clip(RoundedCornerShape(13.dp))
                        .background(vaultSurfaceHigh)
                )
            }
            if (locked) {
                Box(
                    Modifier.size(15.dp).clip(CircleShape).background(vaultAccent),
                    contentAlignment = Alignment.Center
                ) { Text("!", color = Color(0xFF00202B), fontSize = 9.sp) }
            }
        }
        // The label is capped at one line and ellipsized, so long names never change the tile's
        // height.
        if (!hideLabel) {
            Spacer(Modifier.height(6.dp))
            Text(
                app.label,
                color = vaultText,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/** Shortcut back into the calculator, drawn with this app's own icon. */
@Composable
private fun OwnAppButton(context: Context) {
    // Without remember keys, the icon is read and converted once for as long as this button stays
    // composed; any failure gives null and the "=" fallback.
    val ownIcon = remember {
        try { context.packageManager.getApplicationIcon(context.packageName).toBitmap(112, 112).asImageBitmap() }
        catch (_: Exception) { null }
    }
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0x14FFFFFF))
            .clickable {
                try {
                    // NEW_TASK is added because the context may not be an Activity; failures are
                    // swallowed like those in launchPackage.
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {}
            },
        contentAlignment = Alignment.Center
    ) {
        if (ownIcon != null) {
            Image(
                bitmap = ownIcon,
                contentDescription = "Calculator",
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp))
            )
        } else {
            // Text fallback shown when this app's own icon could not be loaded.
            Text("=", color = vaultText, fontSize = 18.sp)
        }
    }
}
