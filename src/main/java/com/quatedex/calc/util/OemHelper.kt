/*
 * Handles battery optimisation and the extra autostart step some device makers add on top of
 * Android. Those makers ship their own background-app killer that ignores the standard battery
 * exemption, so the user has to allow the app by hand in the maker's settings. The maker is read
 * from Build.MANUFACTURER on every call and matched against a short table giving the skin name,
 * the known autostart screens and the steps shown on the setup screen. Other makers get no extra
 * section.
 */
package com.quatedex.calc.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object OemHelper {

    private class Skin(
        val makers: Set<String>,
        val name: String,
        val autoStart: List<ComponentName>,
        val steps: List<String>,
    )

    private val skins = listOf(
        Skin(
            setOf("xiaomi", "redmi", "poco"), "MIUI",
            listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            listOf(
                "Open autostart and turn it on for this app.",
                "In the app's battery saver setting, choose No restrictions.",
                "In recent apps, long-press this app and lock it.",
            ),
        ),
        Skin(
            setOf("huawei", "honor"), "EMUI",
            listOf(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ),
            listOf(
                "Open app launch and turn off Manage automatically for this app.",
                "Keep auto-launch, secondary launch and run in background on.",
            ),
        ),
        Skin(
            setOf("oppo", "realme", "oneplus"), "ColorOS",
            listOf(
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            ),
            listOf(
                "Open auto launch and allow this app.",
                "In the app's battery settings, allow background activity.",
                "In recent apps, lock this app.",
            ),
        ),
        Skin(
            setOf("vivo", "iqoo"), "Funtouch OS",
            listOf(
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            ),
            listOf(
                "Open background startup and allow this app.",
                "In battery settings, allow high background power use for this app.",
            ),
        ),
        Skin(
            setOf("asus"), "ZenUI",
            listOf(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")),
            listOf(
                "Open the auto-start manager and allow this app.",
                "In PowerMaster, turn off clean-up on suspend for this app.",
            ),
        ),
    )

    private val skin: Skin?
        get() {
            val maker = Build.MANUFACTURER.orEmpty().lowercase()
            return skins.firstOrNull { maker in it.makers }
        }

    val needsExtraSetup: Boolean get() = skin != null

    /** The maker's Android skin name, or "" on makers without an extra step. */
    val skinName: String get() = skin?.name.orEmpty()

    /** Plain steps for the maker's autostart setting, unnumbered; empty when none are needed. */
    fun steps(): List<String> = skin?.steps.orEmpty()

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val power = context.getSystemService(PowerManager::class.java) ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Asks for the battery exemption directly; false when the dialog could not be started. */
    fun requestIgnoreBatteryOptimizations(context: Context): Boolean =
        start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))

    fun openBatteryOptimizationList(context: Context) {
        start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /**
     * Opens the first maker autostart screen that starts (a missing one throws, and the next is
     * tried), else this app's details page.
     */
    fun openAutoStart(context: Context) {
        val started = skin?.autoStart.orEmpty().any { start(context, Intent().setComponent(it)) }
        if (!started) {
            start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
        }
    }

}
