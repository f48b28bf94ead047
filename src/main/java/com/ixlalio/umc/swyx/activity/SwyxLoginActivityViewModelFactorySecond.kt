/*
 * Function that returns the activity's default view model provider factory whenever it is called.
 */
package com.ixlalio.umc.swyx.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class SwyxLoginActivityViewModelFactorySecond(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
