package com.quatedex.calc

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric (not part of the test suite; see README): resolves the
 * launcher and home entries from the manifest as Android would, starts each activity and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME)) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.packageName)
            val activity = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo
            ActivityScenario.launch<android.app.Activity>(intent.setClassName(activity.packageName, activity.name)).use {
                composeRule.waitForIdle()
                println("== $category -> ${activity.name}")
                println(composeRule.onRoot(useUnmergedTree = true).printToString())
            }
        }
    }
}
