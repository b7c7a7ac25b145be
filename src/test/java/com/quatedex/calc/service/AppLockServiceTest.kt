/*
 * Drives AppLockService under Robolectric. setUp stores a PIN, locks the notes package and grants
 * both rights. front() then injects an ACTIVITY_RESUMED usage event and idles the main looper so
 * the service's polling sees it, and the service answers by adding an overlay window whose keys
 * type() taps. Each test checks the overlay windows after a sequence of foreground changes under
 * one lock-delay mode. The internal helpers here (app, idle, windows, find, type) are reused by
 * TestGateTest.
 */
package com.quatedex.calc.service

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatedex.calc.addApp
import com.quatedex.calc.data.UnlockSession
import com.quatedex.calc.grant
import com.quatedex.calc.data.VaultStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * idleFor runs every main-looper task that falls due within the given seconds, moving the clock
 * forward with them.
 */
internal fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Overlay windows added to any window manager (activity windows are left out). */
internal fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

/**
 * Depth-first search that returns the first TextView whose text equals the given text exactly, or
 * null.
 */
internal fun find(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** Taps the overlay's keys, then lets the delayed submit run. */
internal fun type(pin: String) {
    // single() throws when there is no overlay or more than one, so each call to type also checks
    // that exactly one gate is shown.
    val root = windows().single()
    // The click goes to the label's parent, which is the clickable key; !! throws if a digit key
    // is missing.
    pin.forEach { (find(root, "$it")!!.parent as View).performClick() }
    idle(1)
}

private const val NOTES = "com.example.notes"
private const val OTHER = "com.example.maps"

// The app reads System.currentTimeMillis(); instrumenting its classes puts that on the looper's
// clock (ShadowSystem), so idleFor moves the 30 s window and the usage-event lookback alike.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.quatedex.calc"])
class AppLockServiceTest {
    private val store = VaultStore(app)
    /**
     * Nullable so that tearDown destroys only a service that was started, and a test that destroys
     * the service itself can set this to null to avoid a second destroy.
     */
    private var service: ServiceController<AppLockService>? = null

    @Before
    fun setUp() {
        // UnlockSession is shared across tests; clearing it stops an unlock left over from an
        // earlier test from hiding the gate.
        UnlockSession.clear()
        addApp(NOTES, "Notes")
        store.setPin("2580")
        store.setLocked(NOTES, true)
        grant()
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun start(): AppLockService {
        // The service is created and then given one start command, with flags 0 and startId 1.
        service = Robolectric.buildService(AppLockService::class.java).create().startCommand(0, 1)
        return service!!.get()
    }

    /** A resumed-activity event for [pkg] now, then the next polls. */
    private fun front(pkg: String) {
        // The event is stamped with the current shadow time, so it falls inside the window that
        // the service looks back over.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(ShadowSystem.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()
        )
        idle(1)
    }

    private fun unlockNotesAndLeave() {
        front(NOTES)
        type("2580")
        front(OTHER)
    }

    @Test
    fun lockedAppInFrontIsCoveredUntilThePinIsTyped() {
        val running = start()
        // A foreground notification shows that the service went to the foreground when it started.
        assertNotNull(shadowOf(running).lastForegroundNotification)

        front(NOTES)
        // The gate shows the locked app's label, "Notes", as set by addApp.
        assertNotNull(find(windows().single(), "Notes"))
        assertEquals(NOTES, store.lastSeenPackage)
        // Showing the gate records the covered package and raises the gate counter by one.
        assertEquals(1, store.gateCount)

        type("1111")
        // A wrong PIN leaves the same overlay up, shows an error and adds exactly one failed
        // attempt.
        assertNotNull(find(windows().single(), "Wrong PIN. Try again."))
        assertEquals(1, store.failedAttempts().size)

        // The correct PIN removes the overlay.
        type("2580")
        assertTrue(windows().isEmpty())
    }

    @Test
    fun immediateModeLocksAgainOnReturn() {
        store.lockDelay = VaultStore.DELAY_IMMEDIATE
        start()
        // Unlocking and then moving to another app leaves NOTES unlocked but not in front; in this
        // mode, returning to it shows the gate again.
        unlockNotesAndLeave()
        front(NOTES)
        assertEquals(1, windows().size)
    }

    @Test
    fun thirtySecondModeLocksOnlyWhenAwayForThirtySeconds() {
        store.lockDelay = VaultStore.DELAY_30S
        start()
        front(NOTES)
        type("2580")
        idle(40) // long in the app: the window counts from leaving it
        front(OTHER)
        // Twenty seconds away is under the 30 s window, so returning finds no gate.
        idle(20)
        front(NOTES)
        assertTrue(windows().isEmpty())

        front(OTHER)
        // 31 seconds away is past the window, so the gate returns.
        idle(31)
        front(NOTES)
        assertEquals(1, windows().size)
    }

    @Test
    fun screenOffModeLocksAtScreenOffAndDestroyRemovesTheOverlay() {
        store.lockDelay = VaultStore.DELAY_SCREEN_OFF
        start()
        unlockNotesAndLeave()
        front(NOTES)
        assertTrue(windows().isEmpty())

        // Screen-off ends the unlock, and the app still in front is covered without any new usage
        // event.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(1)
        assertEquals(1, windows().size)

        // Destroying the service removes its overlay; service is set to null so tearDown does not
        // destroy it again.
        service!!.destroy()
        service = null
        assertTrue(windows().isEmpty())
        assertFalse(AppLockService.isRunning())
    }

    @Test
    fun unlockedAppOrProtectionOffIsNeverCovered() {
        start()
        // The lock is lifted before NOTES ever comes to the front, so no gate appears.
        store.setLocked(NOTES, false)
        front(NOTES)
        assertTrue(windows().isEmpty())

        store.setLocked(NOTES, true)
        store.protectionEnabled = false
        // OTHER comes first so that the NOTES event is a real change of the front app; with
        // protection off, even that shows no gate.
        front(OTHER)
        front(NOTES)
        assertTrue(windows().isEmpty())
    }
}
