/*
 * Shows the home screen, passing HomeScreen a VaultStore built from this activity, wrapped in
 * VaultTheme.
 */
package com.quatedex.calc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.ui.HomeScreen
import com.quatedex.calc.ui.VaultTheme

class HomeActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new store is built on every onCreate, including after the activity is recreated.
        val vault = VaultStore(this)
        setContent { VaultTheme { HomeScreen(vault) } }
    }
}
