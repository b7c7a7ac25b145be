/*
 * Tests of MainActivity's vault. Typing the PIN on the calculator keys and then "=" opens a list
 * of apps in an APPS section and a SYSTEM APPS section, each row with a switch that writes the
 * store's locked set. The settings control the protection flag (and with it, starting or stopping
 * AppLockService), the lock delay and the failed-attempt log. Some tests jump straight to the
 * vault by setting the activity's screen. Helpers find nodes by scrolling them into view and
 * comparing their bounds in the root.
 */
package com.quatedex.calc.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.quatedex.calc.MainActivity
import com.quatedex.calc.addApp
import com.quatedex.calc.ctx
import com.quatedex.calc.grant
import com.quatedex.calc.MainActivity.Screen.VAULT
import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.service.AppLockService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaultScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store = VaultStore(ctx)
    private val app = shadowOf(ctx as Application)

    private lateinit var s: ActivityScenario<MainActivity>
    @After fun close() = s.close()

    private fun open() {
        store.setPin("2580"); grant(false, false)
        // Clock gets the system flag, so it lands in the SYSTEM APPS section.
        addApp("com.a.alpha", "Alpha"); addApp("com.b.beta", "Beta"); addApp("com.c.clock", "Clock", system = true)
        s = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun typePin() {
        listOf("2", "5", "8", "0", "=").forEach { rule.onNodeWithText(it).performClick() }
        // The PIN is entered as calculator keys ending with "="; the wait holds until the
        // activity's app list is filled.
        rule.waitUntil(5000) { var n = 0; s.onActivity { n = it.apps.size }; n > 0 }
    }

    /**
     * Scrolls the list until a node with the text exists, so rows that were off screen can be
     * measured and clicked.
     */
    private fun show(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The switch on the same row as [label]. */
    private fun switchOf(label: String): SemanticsNodeInteraction {
        show(label)
        val b = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        // Matches the toggleable node whose vertical span overlaps the label's (its top above the
        // label's bottom and its bottom below the label's top); it fails if no node or more than
        // one node overlaps.
        return rule.onNode(isToggleable() and SemanticsMatcher(label) { it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top })
    }

    @Test
    fun pinOpensVaultWhereAppsAreLockedAndKept() {
        open()
        typePin()
        show("Clock")
        // Expected order from the top: APPS header, Alpha, Beta, SYSTEM APPS header, Clock.
        assertTrue(top("APPS") < top("Alpha") && top("Beta") < top("SYSTEM APPS") && top("SYSTEM APPS") < top("Clock"))
        // The app itself, labelled "Calculator", is not listed.
        rule.onNodeWithText("Calculator").assertDoesNotExist()

        switchOf("Alpha").performClick()
        switchOf("Clock").performClick()
        assertEquals(setOf("com.a.alpha", "com.c.clock"), store.getLockedPackages())
        // A second tap on Alpha's switch removes it from the locked set again.
        switchOf("Alpha").performClick()
        assertEquals(setOf("com.c.clock"), store.getLockedPackages())

        // Lock returns to the calculator (its AC key shows); typing the PIN again shows switches
        // reloaded from the store.
        show("Lock"); rule.onNodeWithText("Lock").performClick()
        rule.onNodeWithText("AC").assertExists()
        typePin()
        switchOf("Clock").assertIsOn()
        switchOf("Alpha").assertIsOff()
        switchOf("Beta").assertIsOff()
    }

    @Test
    fun settingsDriveTheServiceAndSurviveReentry() {
        // Two failures are recorded before launch, so the log has two entries to show.
        store.recordFailedAttempt(); store.recordFailedAttempt()
        open()
        s.onActivity { it.screen = VAULT }
        switchOf("Protection").performClick()
        assertFalse(store.protectionEnabled)
        // Turning protection off stops the service; it is turned back on only after grant(), and
        // then the service starts.
        assertEquals(AppLockService::class.java.name, app.nextStoppedService?.component?.className)
        grant()
        switchOf("Protection").performClick()
        assertTrue(store.protectionEnabled)
        assertEquals(AppLockService::class.java.name, app.nextStartedService?.component?.className)

        rule.onNodeWithText("30 seconds").performClick()
        rule.onNodeWithText("Lock").performClick()
        // After Lock, reopening the vault still shows 30 seconds selected, because the choice was
        // saved to the store.
        s.onActivity { it.screen = VAULT }
        rule.onNodeWithText("30 seconds").assertIsSelected()
        assertEquals(VaultStore.DELAY_30S, store.lockDelay)

        // The same pattern and locale are used to format the stored times as text the screen is
        // expected to show.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val shown = store.failedAttempts().map { f.format(Date(it)) }
        assertEquals(2, shown.size)
        show("Clear")
        // Each text is expected as many times as it occurs, since two failures within the same
        // second format to the same text.
        shown.forEach { t -> rule.onAllNodesWithText(t).assertCountEquals(shown.count { it == t }) }
        rule.onNodeWithText("Clear").performClick()
        assertTrue(store.failedAttempts().isEmpty())
        rule.onNodeWithText("No failed attempts.").assertExists()
        shown.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun buttonsOpenTheirScreens() {
        open()
        s.onActivity { it.screen = VAULT }
        // Each button opens its screen; the test goes back to VAULT between checks by setting the
        // screen directly.
        rule.onNodeWithText("Change PIN").performClick()
        rule.onNodeWithText("Enter your current PIN").assertExists()
        s.onActivity { it.screen = VAULT }
        rule.onNodeWithText("Check setup").performClick()
        rule.onNodeWithText("Make it work on this phone").assertExists()
    }
}
