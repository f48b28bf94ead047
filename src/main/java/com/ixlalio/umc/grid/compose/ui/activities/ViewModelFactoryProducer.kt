/*
 * Supplies the activity's default view model factory, read from the activity each time invoke is
 * called.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
