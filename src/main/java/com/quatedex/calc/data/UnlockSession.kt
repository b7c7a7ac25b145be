/*
 * Keeps in memory which one package was last unlocked and when, and answers whether it still
 * counts as unlocked under a given re-lock mode.
 */
package com.quatedex.calc.data

import android.content.Context

/**
 * Process-memory unlock session. Remembers the single most recently unlocked
 * app; unlocking a different app replaces the previous one. The state lives
 * only in memory and is lost with the process.
 */
object UnlockSession {

    private const val WINDOW_MS = 30_000L

    private var unlockedPackage: String? = null
    private var unlockedAt = 0L

    /** Records [pkg] as unlocked now. */
    fun markUnlocked(pkg: String) {
        unlockedPackage = pkg
        unlockedAt = System.currentTimeMillis()
    }

    fun clear() {
        unlockedPackage = null
        unlockedAt = 0L
    }

    /**
     * True when [pkg] is the unlocked app and, for [VaultStore.DELAY_30S],
     * was unlocked less than [WINDOW_MS] ago.
     */
    fun isUnlocked(context: Context, pkg: String, delayMode: Int): Boolean {
        if (unlockedPackage != pkg) return false
        // Immediate and screen-off modes have no timeout here; they stay unlocked until clear() or
        // a markUnlocked for another package.
        if (delayMode == VaultStore.DELAY_IMMEDIATE || delayMode == VaultStore.DELAY_SCREEN_OFF) return true
        // Any other mode uses the window: unlocked at t, this is true up to t+29,999 ms and false
        // from t+30,000.
        return System.currentTimeMillis() - unlockedAt < WINDOW_MS
    }

    fun unlockedPackageName(): String? = unlockedPackage
}
