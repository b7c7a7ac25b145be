package com.quatedex.calc.ui

import android.content.Context
import com.quatedex.calc.data.AppInfo
import com.quatedex.calc.data.AppRepository
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reads the installed apps for the home screen.
internal fun loadInstalledApps(context: Context): suspend CoroutineScope.() -> List<AppInfo> = {
    AppRepository.loadInstalledApps(context)
}
