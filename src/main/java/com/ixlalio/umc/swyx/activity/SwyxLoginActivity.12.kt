/*
 * Declares an activity that receives auth, username and SIP callbacks through the interfaces it
 * implements, and holds the state a login screen reads. Two Compose MutableState flags track an
 * auth error and whether the server version is supported. Because they are Compose state,
 * assigning their value recomposes any composable that reads them. A preview composable renders
 * LoginScreen inside VeraTheme for the IDE design tool.
 */
package com.ixlalio.umc.swyx.activity

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umca.compose.theme.VeraTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {
    /**
     * Lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Public and lateinit, so it must be assigned before first access or the read throws.
     */
    lateinit var viewModel: SwyxLoginViewModel

    /**
     * Starts false, and a composable that reads its value is recomposed whenever the value
     * changes.
     */
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Starts true, so the version counts as supported until something sets it to false.
     */
    private var isSupportedServerVersion: MutableState<Boolean> = mutableStateOf(true)


    /**
     * showBackground makes the Android Studio preview draw a background behind the rendered
     * composable.
     */
    @Preview(showBackground = true)
    @Composable
    fun DefaultPreview() {
        VeraTheme {
            LoginScreen()
        }
    }
}
