/*
 * Runs a single-activity Compose app whose front screen is a calculator and which opens a vault
 * when the entered PIN matches the stored one. The observable screen field picks which composable
 * is drawn, and every callback only reassigns it, so navigation is a state change that triggers
 * recomposition. The VaultStore created in onCreate holds the PIN, recovery answer and protection
 * flag that all screens share. After setup, unlock, recovery, vault edits and every resume,
 * ensureService brings the background lock service in line with that flag and the granted
 * permissions.
 */
package com.quatedex.calc

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.quatedex.calc.data.AppInfo
import com.quatedex.calc.data.AppRepository
import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.service.AppLockService
import com.quatedex.calc.ui.CalculatorScreen
import com.quatedex.calc.ui.ChangePinFlow
import com.quatedex.calc.ui.RecoverScreen
import com.quatedex.calc.ui.SetupCheckScreen
import com.quatedex.calc.ui.SetupScreen
import com.quatedex.calc.ui.VaultScreen
import com.quatedex.calc.ui.VaultTheme
import com.quatedex.calc.ui.vaultBackground
import com.quatedex.calc.util.Permissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    enum class Screen { SETUP, CALCULATOR, VAULT, CHANGE_PIN, RECOVER, CHECK }

    lateinit var store: VaultStore
    /**
     * Compose state, so assigning it from any callback re-runs the when block below; the
     * CALCULATOR default is overwritten in onCreate before anything is shown.
     */
    var screen: Screen by mutableStateOf(Screen.CALCULATOR)
    /**
     * Kept on the activity so the loaded list survives leaving and re-entering the vault while
     * this instance lives.
     */
    var apps: List<AppInfo> by mutableStateOf(emptyList())
    private var wrongPinHint: String? by mutableStateOf(null)

    /**
     * Declared as a field because result launchers must be registered before the activity is
     * started; the grant result is ignored.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = VaultStore(this)
        // Without a stored PIN the user must go through setup; otherwise the calculator is shown
        // first.
        screen = if (store.hasPin) Screen.CALCULATOR else Screen.SETUP
        setContent {
            VaultTheme {
                Box(
                    modifier = Modifier.fillMaxSize().background(vaultBackground),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (screen) {
                        // Saves the PIN and recovery question, turns protection on and moves to
                        // the check screen so permissions can be granted and the lock tested.
                        Screen.SETUP -> SetupScreen { pin, question, answer ->
                            store.setPin(pin)
                            store.setSecurity(question, answer)
                            store.protectionEnabled = true
                            screen = Screen.CHECK
                            ensureService()
                        }
                        Screen.CALCULATOR -> CalculatorScreen(
                            onTryUnlock = { entered ->
                                if (store.checkPin(entered)) {
                                    wrongPinHint = null
                                    screen = Screen.VAULT
                                    ensureService()
                                    true
                                } else false
                            },
                            onForgotPin = { screen = Screen.RECOVER },
                        )
                        Screen.VAULT -> {
                            // Back from the vault re-locks to the calculator instead of closing
                            // the activity.
                            BackHandler { screen = Screen.CALCULATOR }
                            AppListLoader { apps = it }
                            VaultScreen(
                                store = store,
                                apps = apps,
                                onLock = { screen = Screen.CALCULATOR },
                                onChangePin = { screen = Screen.CHANGE_PIN },
                                onChanged = { ensureService() },
                                onCheck = { screen = Screen.CHECK },
                            )
                        }
                        Screen.CHECK -> {
                            BackHandler { screen = Screen.VAULT }
                            SetupCheckScreen(
                                store = store,
                                onDone = { screen = Screen.VAULT },
                                onTestGate = {
                                    AppLockService.requestTestGate(this@MainActivity)
                                },
                            )
                        }
                        Screen.CHANGE_PIN -> {
                            BackHandler { screen = Screen.VAULT }
                            // Returns to the vault when the flow finishes; the second callback
                            // does nothing here.
                            ChangePinFlow(store, { screen = Screen.VAULT }, {})
                        }
                        Screen.RECOVER -> {
                            BackHandler { screen = Screen.CALCULATOR }
                            RecoverScreen(
                                store = store,
                                onCancel = { screen = Screen.CALCULATOR },
                                onRecovered = { screen = Screen.VAULT; ensureService() },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so permissions granted in system settings while away take effect at
        // once.
        ensureService()
    }

    /** Starts/stops the guard according to the settings and grants. */
    fun ensureService() {
        // Nothing is guarded until a PIN exists.
        if (!store.hasPin) return
        val ready = Permissions.hasUsageAccess(this) && Permissions.hasOverlay(this)
        // Both usage access and overlay are needed to start. With protection on but a grant
        // missing, neither branch runs, so the service is left in whatever state it already has.
        if (store.protectionEnabled && ready) {
            askNotificationPermission()
            AppLockService.start(this)
        } else if (!store.protectionEnabled) {
            AppLockService.stop(this)
        }
    }

    /**
     * Belongs to the activity instance, so the request can appear again after the activity is
     * recreated.
     */
    private var notificationAsked = false

    private fun askNotificationPermission() {
        if (notificationAsked) return
        notificationAsked = true
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/*
 * Loads the launchable app list off the main thread and hands the result to the onLoaded callback.
 * A remembered flag, set once the list is handed on, stops later recompositions from entering the
 * effect again; set any earlier, a recomposition during the query would cancel it.
 */
@Composable
private fun AppListLoader(onLoaded: (List<AppInfo>) -> Unit) {
    val ctx = LocalContext.current
    var started by remember { mutableStateOf(false) }
    if (!started) {
        LaunchedEffect(Unit) {
            // The package query runs on the IO dispatcher. withContext then returns to the
            // effect's own coroutine context before onLoaded is called.
            val apps = withContext(Dispatchers.IO) {
                AppRepository.loadInstalledApps(ctx)
            }
            onLoaded(apps)
            started = true
        }
    }
}
