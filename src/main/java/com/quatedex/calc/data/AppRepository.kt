/*
 * Builds the list of apps that can be offered for locking, and resolves a package's display label.
 * loadInstalledApps queries launcher and leanback activities. It keeps one entry per package,
 * skipping this app and the excluded packages, then turns each entry into an AppInfo and sorts by
 * lowercase label.
 */
package com.quatedex.calc.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object AppRepository {

    // Never offer to lock these.
    private val neverLock = setOf(
        "com.android.systemui",
        "com.android.settings",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
    )

    fun loadInstalledApps(context: Context): List<AppInfo> {
        val manager = context.packageManager
        val ourPackage = context.packageName

        // Only apps that can be LAUNCHED, i.e. have a
        // visible launcher entry (plus leanback/TV). Headless services and
        // preinstalled helpers have no launcher entry and never appear here.
        val probes = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
        )
        // Keyed by package name, so an app with several matching activities appears once. A later
        // match replaces the value but keeps the key's first insertion position.
        val launchable = LinkedHashMap<String, ApplicationInfo>()
        for (probe in probes) {
            // A failed query counts as no matches, so the other probe still contributes its
            // results.
            val activities = try {
                manager.queryIntentActivities(probe, PackageManager.MATCH_ALL)
            } catch (e: Exception) {
                emptyList()
            }
            for (ri in activities) {
                val appInfo = ri.activityInfo?.applicationInfo ?: continue
                if (appInfo.packageName == ourPackage) continue
                if (appInfo.packageName in neverLock) continue
                launchable[appInfo.packageName] = appInfo
            }
        }

        // Apps whose label or icon lookup throws are dropped, rather than failing the whole list.
        val result = launchable.values.mapNotNull { info ->
            try {
                AppInfo(
                    packageName = info.packageName,
                    label = manager.getApplicationLabel(info).toString(),
                    icon = manager.getApplicationIcon(info),
                    isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                )
            } catch (e: Exception) {
                null
            }
        }
        return result.sortedBy { it.label.lowercase() }
    }

    /**
     * Returns the package name itself when it is not installed or the lookup throws.
     */
    fun labelOf(context: Context, pkg: String): String = try {
        val manager = context.packageManager
        manager.getApplicationLabel(manager.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Exception) {
        pkg
    }
}
