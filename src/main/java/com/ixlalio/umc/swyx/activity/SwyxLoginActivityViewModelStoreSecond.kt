/*
 * Function that returns the activity's view model store whenever it is called.
 */
package com.ixlalio.umc.swyx.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class SwyxLoginActivityViewModelStoreSecond(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
