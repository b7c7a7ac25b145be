/*
 * Tells the lock screen whether it may offer a fingerprint key. Only the platform
 * BiometricManager is used, which exists from Android 10, so older devices always get false.
 * From Android 11 the check asks for weak (class 2) biometrics, the level the platform
 * BiometricPrompt accepts by default.
 */
package com.quatedex.calc.util

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build

object Biometrics {

    /** True when a biometric is enrolled and usable right now; false on any error. */
    fun canAuthenticate(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val manager = context.getSystemService(BiometricManager::class.java) ?: return false
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            } else {
                @Suppress("DEPRECATION")
                manager.canAuthenticate()
            }
            result == BiometricManager.BIOMETRIC_SUCCESS
        } catch (e: Exception) {
            false
        }
    }
}
