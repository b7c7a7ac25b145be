/*
 * Checks the ServiceWatchdog receiver. When both rights are granted, it starts AppLockService and
 * schedules an alarm that targets the receiver again. When a right is missing, it only schedules
 * the alarm. setUp stores a PIN and turns protection on.
 */
package com.quatedex.calc.service

import android.app.AlarmManager
import android.content.Intent
import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.grant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceWatchdogTest {
    @Before
    fun setUp() {
        VaultStore(app).apply {
            setPin("2580")
            protectionEnabled = true
        }
    }

    /**
     * Returns the class name of the component in the next scheduled alarm's PendingIntent, or null
     * when no alarm is scheduled.
     */
    @Suppress("DEPRECATION") // ScheduledAlarm has no getter for its PendingIntent
    private fun nextAlarmTarget(): String? =
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
            ?.let { shadowOf(it.operation).savedIntent.component?.className }

    @Test
    fun restartsTheStoppedServiceAndRearms() {
        grant()
        // An empty Intent is passed to the receiver, since these tests give no action.
        ServiceWatchdog().onReceive(app, Intent())
        assertEquals(AppLockService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(ServiceWatchdog::class.java.name, nextAlarmTarget())
    }

    @Test
    fun withAGrantMissingOnlyRearms() {
        // Only usage access is denied; the overlay right stays granted.
        grant(usage = false)
        ServiceWatchdog().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ServiceWatchdog::class.java.name, nextAlarmTarget())
    }
}
