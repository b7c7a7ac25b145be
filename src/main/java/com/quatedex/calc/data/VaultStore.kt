/*
 * Persists the vault's settings in one private SharedPreferences file: PIN and answer hashes with
 * their salts, the locked-package set, the re-lock mode, on/off switches and a capped log of
 * failed attempts. Every setter writes through apply(), so the disk write is asynchronous while
 * later reads in the process already see the new value. Secrets are checked by rehashing the input
 * with the stored salt and comparing hex strings. lockDelay holds one of the DELAY_ constants that
 * UnlockSession interprets.
 */
package com.quatedex.calc.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/** All persisted vault state. PIN and secret-question answer are stored as
 *  salted SHA-256 hashes — the plaintext never touches storage. */
class VaultStore(context: Context) {

    /**
     * Uses the application context so the store does not hold on to whatever Activity created it.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("vault_store", Context.MODE_PRIVATE)

    // ---- PIN ----

    val hasPin: Boolean
        get() = prefs.contains(KEY_PIN_HASH)

    fun setPin(pin: String) {
        // A fresh salt on every setPin means the same PIN hashes differently each time. Salt and
        // hash go in one edit so they stay paired.
        val salt = randomSalt()
        prefs.edit()
            .putString(KEY_SALT, salt)
            .putString(KEY_PIN_HASH, hash(salt, pin))
            .apply()
    }

    fun checkPin(pin: String): Boolean {
        // With no PIN or salt stored, every check returns false rather than throwing.
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val stored = prefs.getString(KEY_PIN_HASH, null) ?: return false
        return stored == hash(salt, pin)
    }

    // ---- Secret question ----

    fun setSecurity(question: String, answer: String) {
        // The answer has its own salt key, so changing the PIN does not invalidate the stored
        // answer hash.
        val salt = randomSalt()
        prefs.edit()
            .putString(KEY_Q_SALT, salt)
            .putString(KEY_QUESTION, question)
            .putString(KEY_ANSWER_HASH, hash(salt, normalizeAnswer(answer)))
            .apply()
    }

    val securityQuestion: String?
        get() = prefs.getString(KEY_QUESTION, null)

    fun checkAnswer(answer: String): Boolean {
        val salt = prefs.getString(KEY_Q_SALT, null) ?: return false
        val stored = prefs.getString(KEY_ANSWER_HASH, null) ?: return false
        return stored == hash(salt, normalizeAnswer(answer))
    }

    /**
     * Trimming and lowercasing makes an answer typed as Paris with stray spaces match paris.
     */
    private fun normalizeAnswer(a: String) = a.trim().lowercase()

    // ---- Biometric ----

    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, true)
        set(value) = prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply()

    // ---- Locked apps ----

    var lockDelay: Int
        get() = prefs.getInt(KEY_LOCK_DELAY, DELAY_IMMEDIATE)
        set(value) = prefs.edit().putInt(KEY_LOCK_DELAY, value).apply()

    fun getLockedPackages(): Set<String> =
        prefs.getStringSet(KEY_LOCKED, emptySet()) ?: emptySet()

    fun setLockedPackages(value: Set<String>) {
        // Copies into a new HashSet so the stored set is not the caller's instance.
        prefs.edit().putStringSet(KEY_LOCKED, HashSet(value)).apply()
    }

    fun isLocked(pkg: String) = pkg in getLockedPackages()

    fun setLocked(pkg: String, locked: Boolean) {
        // Copies first because the set returned by getStringSet must not be modified. Adding an
        // existing entry or removing an absent one leaves the stored set unchanged.
        val set = getLockedPackages().toMutableSet()
        if (locked) set.add(pkg) else set.remove(pkg)
        setLockedPackages(set)
    }

    // ---- Protection on/off switch ----

    var protectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_PROTECTION, true)
        set(value) = prefs.edit().putBoolean(KEY_PROTECTION, value).apply()

    // ---- Failed-attempt log (timestamps, newest first) ----

    fun recordFailedAttempt() {
        // The newest timestamp goes first and the list is cut to MAX_ATTEMPTS_KEPT, so with 30
        // stored the oldest one drops off.
        val list = (listOf(System.currentTimeMillis()) + failedAttempts()).take(MAX_ATTEMPTS_KEPT)
        prefs.edit().putString(KEY_FAILED, list.joinToString(",")).apply()
    }

    /**
     * An empty or missing value splits to one empty token, which toLongOrNull drops, giving an
     * empty list. Malformed tokens are skipped too.
     */
    fun failedAttempts(): List<Long> =
        (prefs.getString(KEY_FAILED, "") ?: "")
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() }

    fun clearFailedAttempts() = prefs.edit().remove(KEY_FAILED).apply()

    // ---- Misc ----

    var lastSeenPackage: String?
        get() = prefs.getString(KEY_LAST_SEEN, null)
        set(value) = prefs.edit().putString(KEY_LAST_SEEN, value).apply()

    /** Stored count of times the gate has been shown. */
    var gateCount: Int
        get() = prefs.getInt(KEY_GATE_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_GATE_COUNT, value).apply()

    /** Whether the OEM setup step has been completed. */
    var oemSetupDone: Boolean
        get() = prefs.getBoolean(KEY_OEM_DONE, false)
        set(value) = prefs.edit().putBoolean(KEY_OEM_DONE, value).apply()

    // ---- internals ----

    private fun randomSalt(): String {
        // 16 random bytes become a 32-character lowercase hex salt.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hash(salt: String, value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Hashes the text salt:value in UTF-8, and the 32-byte digest becomes a 64-character hex
        // string.
        val digest = md.digest("$salt:$value".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * UnlockSession treats DELAY_IMMEDIATE and DELAY_SCREEN_OFF alike and applies its 30-second
     * window only to other values such as DELAY_30S.
     */
    companion object {
        // Auto re-lock modes
        const val DELAY_IMMEDIATE = 0
        const val DELAY_SCREEN_OFF = 1
        const val DELAY_30S = 2            // 30-second grace to switch back

        private const val KEY_FAILED = "failed_attempts"
        private const val KEY_PROTECTION = "protection_enabled"
        private const val MAX_ATTEMPTS_KEPT = 30
        private const val KEY_BIOMETRIC = "biometric_enabled"

        private const val KEY_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_Q_SALT = "sec_salt"
        private const val KEY_QUESTION = "sec_question"
        private const val KEY_ANSWER_HASH = "sec_answer_hash"
        private const val KEY_LOCKED = "locked_packages"
        private const val KEY_LOCK_DELAY = "lock_delay"
        private const val KEY_LAST_SEEN = "last_seen_package"
        private const val KEY_GATE_COUNT = "gate_count"
        private const val KEY_OEM_DONE = "oem_setup_done"
    }
}
