/*
 * Checks and opens the two special permissions the lock depends on: usage access, which lets the
 * service see the foreground app, and drawing over other apps, which lets the PIN screen cover it.
 * Neither can be requested with a runtime dialog, so the open functions send the user to the
 * matching system settings screen, falling back to this app's details page when that screen is
 * missing.
 */
package com.quatedex.calc.util

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

object Permissions {

    /** True when usage access (GET_USAGE_STATS app op) is allowed for this app. */
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val op = AppOpsManager.OPSTR_GET_USAGE_STATS
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(op, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(op, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun openUsageAccessSettings(context: Context) {
        open(context, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    fun openOverlaySettings(context: Context) {
        open(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)))
    }

    /** Starts [intent], or this app's details page when no activity handles it. */
    private fun open(context: Context, intent: Intent) {
        if (!start(context, intent)) {
            start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
        }
    }
}

internal fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

/**
 * Starts [intent], false when it can't be started. NEW_TASK because callers may pass a service
 * or receiver context; the util objects share it.
 */
internal fun start(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: Exception) {
    false
}
