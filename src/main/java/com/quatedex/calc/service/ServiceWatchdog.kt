/*
 * Receiver that restarts AppLockService when protection should be active but the service is not
 * running, then always re-arms the next check.
 */
package com.quatedex.calc.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.util.Permissions

/**
 * Restarts [AppLockService] when protection is set up but the service is not running,
 * then schedules the next check.
 */
class ServiceWatchdog : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val store = VaultStore(context)
        // Only restart the service when a PIN is set, protection is on and both
        // permissions are granted.
        val shouldRun = store.hasPin &&
            store.protectionEnabled &&
            Permissions.hasUsageAccess(context) &&
            Permissions.hasOverlay(context)
        // All four conditions must hold; a missing permission or PIN leaves the service stopped.
        if (shouldRun && !AppLockService.isRunning()) {
            AppLockService.start(context)
        }
        // Scheduling runs even when shouldRun is false, so protection turned back on is picked up
        // on a later check.
        AppLockService.scheduleWatchdog(context)
    }
}
