/*
 * Shared Robolectric helpers for the tests in this package tree: a getter for the application
 * context, addApp, which makes a package appear as an installed, launchable app to the shadow
 * package manager, and grant, which sets the usage-stats app op and the overlay flag. Both helpers
 * only change shadow state, so tests call them before they start the screen or service that reads
 * that state.
 */
package com.quatedex.calc

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

internal val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Registers a launchable app with the shadow package manager. */
internal fun addApp(pkg: String, label: String, system: Boolean = false) {
    val pm = shadowOf(ctx.packageManager)
    val c = ComponentName(pkg, "$pkg.Main")
    // The label and the system flag go onto both the activity's ApplicationInfo and the package's
    // stored ApplicationInfo, so lookups by either path see the same values; a null from either
    // source is skipped by listOfNotNull.
    for (ai in listOfNotNull(pm.addActivityIfNotPresent(c).applicationInfo, pm.getInternalMutablePackageInfo(pkg).applicationInfo)) {
        ai.nonLocalizedLabel = label
        if (system) ai.flags = ai.flags or ApplicationInfo.FLAG_SYSTEM
    }
    // Without this MAIN/LAUNCHER filter, queries for launchable activities would not return the
    // component.
    pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Usage access (allowed by default in Robolectric) and the overlay right, as the system would set them. */
internal fun grant(usage: Boolean = true, overlay: Boolean = true) {
    // The mode is set for this app's own uid and package; passing usage = false stores
    // MODE_IGNORED, which reads as not granted.
    shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(), ctx.packageName, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    ShadowSettings.setCanDrawOverlays(overlay)
}
