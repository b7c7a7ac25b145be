/*
 * Foreground service that watches which app is in front and covers locked apps with the PIN
 * overlay. onCreate posts the ongoing notification, arms the watchdog alarm, listens for the screen
 * going off and starts a poll on the main looper every 500 ms. Each poll reads the last resumed
 * activity from the usage events of the past ten seconds; when the front package changes it applies
 * the re-lock mode to the app just left, hides a gate whose app is no longer in front and shows the
 * gate for a locked app that is not unlocked. Screen off clears the unlock session and forgets the
 * front package, so the app still in front is gated again. A start with the test-gate action shows
 * the overlay over this app itself, for the check screen.
 */
package com.quatedex.calc.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.quatedex.calc.MainActivity
import com.quatedex.calc.data.AppRepository
import com.quatedex.calc.data.UnlockSession
import com.quatedex.calc.data.VaultStore

private const val ACTION_TEST_GATE = "com.quatedex.calc.action.SHOW_TEST_GATE"
private const val CHANNEL_ID = "app_lock"
private const val NOTIFICATION_ID = 1
private const val POLL_MS = 500L
private const val LOOKBACK_MS = 10_000L
private const val WATCHDOG_MS = 15 * 60 * 1000L

/**
 * Set in onCreate and cleared in onDestroy; read from the watchdog's thread, hence volatile.
 */
@Volatile
private var running = false

/**
 * Keeps the app lock running in the foreground and shows [LockOverlay] over locked apps.
 */
class AppLockService : Service() {

    private lateinit var store: VaultStore
    private lateinit var overlay: LockOverlay
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Package last seen in front; null after screen off, so the next resumed app counts as a
     * change.
     */
    private var frontPackage: String? = null

    private val poller = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, POLL_MS)
        }
    }

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            UnlockSession.clear()
            frontPackage = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        store = VaultStore(this)
        overlay = LockOverlay(this)
        startInForeground()
        scheduleWatchdog(this)
        // SCREEN_OFF is a protected system broadcast, so no export flag is needed.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        handler.post(poller)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TEST_GATE) showTestGate()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        overlay.hide()
        unregisterReceiver(screenOffReceiver)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startInForeground() {
        val channel = NotificationChannel(CHANNEL_ID, "App lock", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("App lock is on")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Throws when the manifest lacks a matching foreground service type or the start is not
        // allowed; the service then keeps running in the background.
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (_: Exception) {
        }
    }

    private fun poll() {
        val pkg = frontFromEvents() ?: return
        if (pkg != frontPackage) onFrontChanged(pkg)
    }

    /**
     * Package of the last activity resumed in the lookback window, or null when none was.
     * MOVE_TO_FOREGROUND has the value of ACTIVITY_RESUMED, which needs API 29.
     */
    @Suppress("DEPRECATION")
    private fun frontFromEvents(): String? {
        val now = System.currentTimeMillis()
        val events = try {
            (getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager).queryEvents(now - LOOKBACK_MS, now)
        } catch (_: Exception) {
            null
        } ?: return null
        val event = UsageEvents.Event()
        var last: String? = null
        while (events.getNextEvent(event)) {
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) last = event.packageName
        }
        return last
    }

    private fun onFrontChanged(pkg: String) {
        val previous = frontPackage
        frontPackage = pkg
        store.lastSeenPackage = pkg

        // The unlocked app was just left: immediate re-locks now, 30 s restarts its window from
        // this moment, screen-off keeps it until the screen goes off.
        if (previous != null && previous == UnlockSession.unlockedPackageName()) {
            when (store.lockDelay) {
                VaultStore.DELAY_IMMEDIATE -> UnlockSession.clear()
                VaultStore.DELAY_30S -> UnlockSession.markUnlocked(previous)
            }
        }

        if (overlay.isShowing && !overlay.isTest && pkg != overlay.targetPackage) overlay.hide()

        if (pkg != packageName &&
            store.protectionEnabled &&
            store.isLocked(pkg) &&
            !UnlockSession.isUnlocked(this, pkg, store.lockDelay) &&
            !overlay.isShowing
        ) {
            val shown = overlay.show(pkg, AppRepository.labelOf(this, pkg), iconOf(pkg), test = false) {
                UnlockSession.markUnlocked(pkg)
                overlay.hide()
            }
            if (shown) store.gateCount += 1
        }
    }

    /** Gate over this app itself; the PIN only dismisses it and unlocks nothing. */
    private fun showTestGate() {
        val shown = overlay.show(
            packageName, AppRepository.labelOf(this, packageName), iconOf(packageName), test = true
        ) { overlay.hide() }
        if (shown) store.gateCount += 1
    }

    private fun iconOf(pkg: String): Drawable? = try {
        packageManager.getApplicationIcon(pkg)
    } catch (_: Exception) {
        null
    }

    companion object {
        fun start(context: Context) {
            launch(context, Intent(context, AppLockService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AppLockService::class.java))
        }

        fun isRunning(): Boolean = running

        /**
         * Arms an inexact alarm that wakes [ServiceWatchdog] in about 15 minutes; the same
         * PendingIntent replaces any earlier alarm.
         */
        fun scheduleWatchdog(context: Context) {
            val intent = Intent(context, ServiceWatchdog::class.java)
            val pending = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + WATCHDOG_MS,
                pending
            )
        }

        /** Starts the service if needed and shows the test gate over this app. */
        fun requestTestGate(context: Context) {
            launch(context, Intent(context, AppLockService::class.java).setAction(ACTION_TEST_GATE))
        }

        /** Starts the service in the foreground; a start refused in the background is ignored. */
        private fun launch(context: Context, intent: Intent) {
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
            }
        }
    }
}
