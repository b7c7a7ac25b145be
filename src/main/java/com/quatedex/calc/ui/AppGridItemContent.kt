/*
 * Draws the grid tile for one index: it reads the app from items, marks it hidden when its package
 * name is in hiddenNow, and launches that package on click.
 */
package com.quatedex.calc.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quatedex.calc.data.AppInfo

private class AppGridItemContent(
    private val items: List<AppInfo>,
    private val hiddenNow: Set<String>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val info = items[index]
        val hidden = hiddenNow.contains(info.packageName)
        // The click lambda is remembered per context and app, so recomposition reuses it unless
        // either changes.
        AppTile(
            app = info,
            locked = hidden,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(context, info) {
                { launchPackage(context, info.packageName) }
            }
        )
    }
}
