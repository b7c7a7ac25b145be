/*
 * End-to-end check of the "Test the lock now" button on MainActivity's CHECK screen. The button
 * starts AppLockService with an intent. The test builds the service from that captured intent, so
 * the service gets what the button sent. The resulting gate over this app, labelled "Calculator",
 * is then dismissed with the stored PIN.
 */
package com.quatedex.calc.service

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quatedex.calc.MainActivity
import com.quatedex.calc.data.UnlockSession
import com.quatedex.calc.data.VaultStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TestGateTest {
    // Runs before the rule launches the activity.
    private val store = VaultStore(app).apply { setPin("2580"); UnlockSession.clear() }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun testButtonShowsTheGateOverThisAppAndThePinDismissesIt() {
        // The screen is set on the UI thread because it drives the activity's Compose state.
        composeRule.runOnUiThread { composeRule.activity.screen = MainActivity.Screen.CHECK }
        composeRule.onNodeWithText("Test the lock now").performScrollTo().performClick()

        // Robolectric only records the start request and does not run the service, so the service
        // is built by hand from the recorded intent.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AppLockService::class.java, intent).create().startCommand(0, 1)
        // The service is destroyed in finally, so its overlay window does not carry over to later
        // tests when an assertion fails.
        try {
            assertNotNull(find(windows().single(), "Calculator"))
            assertEquals(1, store.gateCount)
            type("2580")
            assertTrue(windows().isEmpty())
        } finally {
            service.destroy()
        }
    }
}
