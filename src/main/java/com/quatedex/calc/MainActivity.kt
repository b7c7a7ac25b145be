/*
 * Loads the launchable app list off the main thread and hands the result to the onLoaded callback.
 * A remembered flag stops later recompositions from entering the effect again.
 */
package com.quatedex.calc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.quatedex.calc.data.AppInfo
import com.quatedex.calc.data.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun AppListLoader(onLoaded: (List<AppInfo>) -> Unit) {
    val ctx = LocalContext.current
    var started by remember { mutableStateOf(false) }
    if (!started) {
        started = true
        LaunchedEffect(Unit) {
            // The package query runs on the IO dispatcher. withContext then returns to the
            // effect's own coroutine context before onLoaded is called.
            val apps = withContext(Dispatchers.IO) {
                AppRepository.loadInstalledApps(ctx)
            }
            onLoaded(apps)
        }
    }
}
