/*
 * Tests of HomeActivity, which lists installed apps but leaves out locked ones. Its text field
 * does two jobs: typing the stored PIN reveals the locked apps until Hide is pressed, and any
 * other text only filters by label. open() stores the PIN, locks Beta, installs two apps, launches
 * the activity and waits for the list. The set of locked apps is read again when the activity
 * resumes.
 */
package com.quatedex.calc.ui

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.quatedex.calc.HomeActivity
import com.quatedex.calc.MainActivity
import com.quatedex.calc.addApp
import com.quatedex.calc.ctx
import com.quatedex.calc.data.VaultStore
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store = VaultStore(ctx)
    private val app = shadowOf(ctx as Application)

    private lateinit var s: ActivityScenario<HomeActivity>
    @After fun close() = s.close()

    private fun open() {
        store.setPin("2580"); store.setLocked("com.b.beta", true)
        addApp("com.a.alpha", "Alpha"); addApp("com.b.beta", "Beta")
        s = ActivityScenario.launch(HomeActivity::class.java)
        // The app list fills in asynchronously, so the test waits up to five seconds for Alpha to
        // appear.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        // Clears the activity starts recorded during launch, so later assertions read only those
        // caused by tile clicks.
        app.clearNextStartedActivities()
    }

    @Test
    fun pinRevealsLockedAppsAndTilesLaunch() {
        open()
        rule.onNodeWithText("Beta").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("2580")
        rule.onNodeWithText("Beta").assertExists()
        rule.onNodeWithText("Hidden apps are showing.").assertExists()
        rule.onNodeWithText("Hide").performClick()
        rule.onNodeWithText("Beta").assertDoesNotExist()

        rule.onNodeWithText("Alpha").performClick()
        assertEquals("com.a.alpha", app.nextStartedActivity.component?.packageName)
        // The calculator entry is matched by its content description or by an "=" text, whichever
        // form it takes.
        rule.onNode(hasContentDescription("Calculator") or hasText("=")).performClick()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    @Test
    fun wrongPinOnlySearchesAndLocksApplyOnResume() {
        open()
        // A wrong PIN is treated as plain search text, and with no label matching "1111" the
        // empty-result message appears.
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        rule.onNodeWithText("Nothing matches \"1111\".").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // "Be" matches Beta's label, but locked apps are left out of search results too.
        rule.onNode(hasSetTextAction()).performTextInput("Be")
        rule.onNodeWithText("Beta").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()

        // Going down to CREATED and back to RESUMED runs onResume, which reads the locked set
        // again, so Alpha disappears and the list is empty.
        s.moveToState(Lifecycle.State.CREATED)
        store.setLocked("com.a.alpha", true)
        s.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("No apps to show.", substring = true).assertExists()
    }
}
