/*
 * Tests of MainActivity's CHECK screen. It shows a status row for usage access and one for the
 * overlay right, and enables Continue only when both are allowed. It also has Open buttons that
 * start the matching system settings, a section shown only for some device makers, and a section
 * that follows the default home app. The screen learns of changes by polling, so tests change
 * shadow state and then advance the Compose main clock by 1000 ms. openCheck stores a PIN, denies
 * both rights, launches the activity and switches it to CHECK.
 */
package com.quatedex.calc.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.quatedex.calc.HomeActivity
import com.quatedex.calc.ctx
import com.quatedex.calc.grant
import com.quatedex.calc.MainActivity
import com.quatedex.calc.data.VaultStore
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SetupCheckScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = shadowOf(ctx as Application)

    /**
     * Set in openCheck; every test calls it before close() runs.
     */
    private lateinit var s: ActivityScenario<MainActivity>
    @After fun close() = s.close()

    private fun openCheck() {
        VaultStore(ctx).setPin("2580")
        // Both rights are denied, so both status rows start as not allowed.
        grant(false, false)
        s = ActivityScenario.launch(MainActivity::class.java)
        s.onActivity { it.screen = MainActivity.Screen.CHECK }
        rule.waitForIdle()
        // Clears the starts recorded during launch, so nextStartedActivity returns only the starts
        // caused by button clicks.
        app.clearNextStartedActivities()
    }

    @Test
    fun grantingBothEnablesContinue() {
        openCheck()
        rule.onAllNodesWithText("Required, not allowed yet").assertCountEquals(2)
        rule.onNodeWithText("Grant the two permissions to continue").performScrollTo().assertIsNotEnabled()
        grant()
        // Granting changes only shadow state; advancing the Compose clock by a second lets the
        // screen's next check see it.
        rule.mainClock.advanceTimeBy(1000)
        rule.onAllNodesWithText("Allowed").assertCountEquals(2)
        rule.onNodeWithText("Continue to the vault").performScrollTo().assertIsEnabled().performClick()
        rule.onNodeWithText("Pick the apps that ask for your PIN.").assertExists()
    }

    @Test
    fun openButtonsStartTheirSettings() {
        openCheck()
        // The first Open belongs to usage access and the second to the overlay right, so the index
        // order matters.
        rule.onAllNodesWithText("Open")[0].performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, app.nextStartedActivity.action)
        rule.onAllNodesWithText("Open")[1].performClick()
        val overlay = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings intent names this package through a package: URI.
        assertEquals("package:com.quatedex.calc", overlay.dataString)
    }

    @Test
    fun makerSectionOnlyOnMakersThatNeedIt() {
        openCheck()
        // With the default Robolectric maker, no autostart section is shown.
        rule.onNodeWithText("autostart", substring = true).assertDoesNotExist()
        val maker = Build.MANUFACTURER
        try {
            // MANUFACTURER is a static field set through reflection; it is restored in finally
            // because it is global to the test process.
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
            rule.mainClock.advanceTimeBy(1000)
            rule.onNodeWithText("MIUI SETTINGS").performScrollTo()
            rule.onNodeWithText("1. Open autostart and turn it on for this app.").assertExists()
            rule.onNodeWithText("Open MIUI autostart").performScrollTo().performClick()
            // The autostart button opens an activity in the maker's security package.
            assertEquals("com.miui.securitycenter", app.nextStartedActivity.component?.packageName)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        }
    }

    @Test
    fun homeSectionFollowsTheDefaultHomeApp() {
        val pm = shadowOf(ctx.packageManager)
        // A second home activity means two activities match HOME before any preference is set.
        val other = ComponentName("com.other.launcher", "com.other.launcher.Home")
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        }
        pm.addActivityIfNotPresent(other)
        pm.addIntentFilterForActivity(other, filter)
        // With the chooser enabled, resolving HOME with two matches and no preferred activity does
        // not pick this app, so the screen does not treat it as the default.
        pm.setShouldShowActivityChooser(true)
        openCheck()
        rule.onNodeWithText("Optional: make this app your home screen", substring = true).performScrollTo()
        rule.onNodeWithText("This app is your home screen now.").assertDoesNotExist()

        val ours = ComponentName(ctx, HomeActivity::class.java)
        @Suppress("DEPRECATION")
        ctx.packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(other, ours), ours)
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("This app is your home screen now.").assertExists()
    }
}
