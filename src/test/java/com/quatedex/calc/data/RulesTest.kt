/*
 * Unit checks of three data-layer pieces the service and screens build on.
 * CalculatorEngine.evaluate turns a display string into a result string, or null when it cannot
 * evaluate it. VaultStore keeps the PIN, the security answer, a capped log of failed-attempt times
 * and the set of locked packages. UnlockSession holds one unlocked package and is asked per
 * lock-delay mode whether that unlock still holds.
 */
package com.quatedex.calc.data

import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules the jobs rest on: the calculator's grammar, the store's secrets and logs, the unlock window. */
// Instrumented, so that UnlockSession reads the clock that ShadowSystemClock moves.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.quatedex.calc.data"])
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun engineFollowsPrecedenceAndRejectsWhatItCannotEvaluate() {
        // The operators are the display glyphs ×, − and ÷, not ASCII; multiplication binds first,
        // so 3×4 = 12, then 2+12 = 14.
        assertEquals("14", CalculatorEngine.evaluate("2+3×4"))
        assertEquals("-1", CalculatorEngine.evaluate("2−3"))
        // % acts as a remainder here: 7 % 3 = 1, then 1×1 = 1.
        assertEquals("1", CalculatorEngine.evaluate("7%3×1"))
        // The result is cut to twelve decimal places.
        assertEquals("0.333333333333", CalculatorEngine.evaluate("1÷3"))
        // The comma is taken as a grouping separator, so "1,200" reads as 1200.
        assertEquals("1200", CalculatorEngine.evaluate("1,200"))
        // Division by zero, a trailing operator and an unmatched closing parenthesis each give
        // null rather than throwing.
        assertNull(CalculatorEngine.evaluate("5÷0"))
        assertNull(CalculatorEngine.evaluate("2+"))
        assertNull(CalculatorEngine.evaluate("2)"))
    }

    @Test
    fun storeChecksSaltedSecretsAndKeepsTheNewestAttempts() {
        val store = VaultStore(context)
        assertFalse(store.checkPin("2580"))
        store.setPin("2580")
        assertTrue(store.checkPin("2580"))
        assertFalse(store.checkPin("2581"))
        store.setSecurity("Pet?", "Rex")
        // The answer is compared after trimming spaces and ignoring case, so "  rEX " matches
        // "Rex", while an extra letter does not.
        assertTrue(store.checkAnswer("  rEX "))
        assertFalse(store.checkAnswer("Rexx"))
        // 31 failures are recorded, but only 30 are kept, ordered newest first, so the oldest one
        // is dropped.
        repeat(31) { store.recordFailedAttempt() }
        val attempts = store.failedAttempts()
        assertEquals(30, attempts.size)
        assertEquals(attempts.sortedDescending(), attempts)
        // Unlocking "a" removes only "a" and leaves "b" in the set.
        store.setLocked("a", true); store.setLocked("b", true); store.setLocked("a", false)
        assertEquals(setOf("b"), store.getLockedPackages())
    }

    @Test
    fun unlockSessionKeepsOneAppAndTimesOutOnlyInThe30SecondMode() {
        // Only the package passed to markUnlocked counts as unlocked, so asking about "mail" fails
        // at once.
        UnlockSession.markUnlocked("notes")
        assertFalse(UnlockSession.isUnlocked(context, "mail", VaultStore.DELAY_30S))
        // At 29 999 ms the unlock still holds; SystemClock.sleep(1) moves the shadow clock to 30
        // 000 ms, where it has expired, so the 30 s window is exclusive at its end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(29_999))
        assertTrue(UnlockSession.isUnlocked(context, "notes", VaultStore.DELAY_30S))
        SystemClock.sleep(1)
        assertFalse(UnlockSession.isUnlocked(context, "notes", VaultStore.DELAY_30S))
        // In the immediate and screen-off modes, elapsed time does not end the unlock; only
        // marking another package unlocked replaces it.
        assertTrue(UnlockSession.isUnlocked(context, "notes", VaultStore.DELAY_IMMEDIATE))
        assertTrue(UnlockSession.isUnlocked(context, "notes", VaultStore.DELAY_SCREEN_OFF))
        UnlockSession.markUnlocked("mail")
        assertFalse(UnlockSession.isUnlocked(context, "notes", VaultStore.DELAY_SCREEN_OFF))
    }
}
