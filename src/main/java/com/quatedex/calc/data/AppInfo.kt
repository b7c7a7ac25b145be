/*
 * Holds one launchable app: its package, label, icon and system flag.
 */
package com.quatedex.calc.data

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val isSystem: Boolean,
)
