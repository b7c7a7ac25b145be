/*
 * Drives the app's main flows end to end on Robolectric through MainActivity's Compose UI:
 * first-run setup, calculator arithmetic, opening the vault with the PIN, changing the PIN, and
 * recovery through the security answer. Each test either starts from the empty first-run state or
 * calls setUpVault to store a PIN and question first. Keys are pressed through tap, and results
 * are checked both on screen and against VaultStore.
 */
package com.quatedex.calc

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quatedex.calc.data.VaultStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Setup, calculator, unlock, change PIN and recovery, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Each read builds a new VaultStore on the application context, so assertions see what the
     * activity wrote.
     */
    private val store get() = VaultStore(ApplicationProvider.getApplicationContext())

    /** Taps keys by their labels (C for AC); PIN pads submit 120 ms after the fourth digit. */
    private fun tap(keys: String) {
        for (k in keys) {
            val label = if (k == 'C') "AC" else k.toString()
            composeRule.onNode(hasText(label) and hasClickAction()).performClick()
        }
        // One advance after the last key lets any pending PIN submission run before the next
        // assertion.
        composeRule.mainClock.advanceTimeBy(500)
        composeRule.waitForIdle()
    }

    private fun button(text: String) = composeRule.onNodeWithText(text).performClick()

    private fun shows(text: String) = composeRule.onNodeWithText(text).assertExists()

    /** A stored PIN and question, then the activity brought back to the calculator. */
    private fun setUpVault() {
        store.setPin("2580")
        store.setSecurity("First pet?", "Rex")
        // The rule launches the activity before any PIN is stored, so it starts on setup; this
        // switches it straight to the calculator.
        composeRule.runOnUiThread { composeRule.activity.screen = MainActivity.Screen.CALCULATOR }
    }

    @Test
    fun firstRunSetupStoresThePinAndOpensTheCheckScreen() {
        // The first pair does not match, so setup asks again; the second pair matches and moves on
        // to the question.
        tap("2580"); tap("1111")
        shows("PIN did not match. Try again.")
        tap("2580"); tap("2580")
        val fields = composeRule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("First pet?")
        button("Save and open vault")
        shows("Write an answer first.")
        fields[1].performTextInput("Rex")
        button("Save and open vault")
        shows("Make it work on this phone")
        assertTrue(store.checkPin("2580"))
        assertTrue(store.protectionEnabled)
        assertTrue(store.checkAnswer("Rex"))
    }

    @Test
    fun calculatorEvaluatesAndReplacesOperators() {
        setUpVault()
        // × binds tighter than +, so 12+7×3 is 12+21=33.
        tap("12+7×3="); shows("33")
        tap("8÷0="); shows("Error")
        // A second operator replaces the first, and − then × again leaves 7×.
        tap("7+×"); shows("7×")
        tap("−×"); shows("7×")
        // 1234 is not the PIN, so = only evaluates it and the screen stays on the calculator.
        tap("C1234="); shows("1234")
        assertEquals(MainActivity.Screen.CALCULATOR, composeRule.activity.screen)
    }

    @Test
    fun pinAndEqualsOpensTheVaultAndTheNewPinWorksAfterChange() {
        setUpVault()
        tap("2580=")
        assertEquals(MainActivity.Screen.VAULT, composeRule.activity.screen)
        button("Change PIN")
        tap("1111"); shows("Wrong PIN.")
        tap("2580"); tap("1357"); tap("1357")
        assertEquals(MainActivity.Screen.VAULT, composeRule.activity.screen)
        button("Lock")
        // After the change, the old PIN is just a number on the calculator.
        tap("2580="); shows("2580")
        tap("C1357=")
        assertEquals(MainActivity.Screen.VAULT, composeRule.activity.screen)
    }

    @Test
    fun recoveryChecksTheAnswerAndSetsANewPin() {
        setUpVault()
        composeRule.onNode(hasText("AC") and hasClickAction()).performTouchInput { longClick() }
        shows("First pet?")
        val answer = composeRule.onNode(hasSetTextAction())
        answer.performTextInput("cat")
        button("Next"); shows("That answer is not right.")
        // Acceptance shows the answer check ignores case and trailing space.
        answer.performTextReplacement("rex ")
        button("Next")
        tap("4680"); tap("4680")
        assertEquals(MainActivity.Screen.VAULT, composeRule.activity.screen)
        assertTrue(store.checkPin("4680"))
    }
}
