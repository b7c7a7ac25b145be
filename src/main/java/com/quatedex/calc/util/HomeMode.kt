/*
 * Reports whether this app is the current home screen and opens the system screen where the user
 * picks the home app. When no default is set, resolving the home intent yields the system chooser,
 * whose package is not ours, so that case reads as not default.
 */
package com.quatedex.calc.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

object HomeMode {

    @Suppress("DEPRECATION")
    fun isDefault(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return info?.activityInfo?.packageName == context.packageName
    }

    /** Opens the default home app setting, or the main settings screen if that is missing. */
    fun openDefaultHomeSettings(context: Context) {
        if (!start(context, Intent(Settings.ACTION_HOME_SETTINGS))) {
            start(context, Intent(Settings.ACTION_SETTINGS))
        }
    }
}
