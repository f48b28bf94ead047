package com.ixlalio.umc.swyx.activity

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.swyx.login.SwyxSsoConfigStore
import com.ixlalio.umc.grid.compose.ui.components.FullTopColoredInfoBannerBox
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener,
    GetUsernameCallback, SIPListener {

    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
    }

    private lateinit var prefs: SharedPreferences

    lateinit var viewModel: SwyxLoginViewModel

    /**
     * Held as Compose state so that changing it restarts the effect keyed on it.
     */
    private var loginAttemptCounter: MutableState<Int> = mutableStateOf(0)

    private suspend fun exchangeSsoCodeForAccessToken(code: String): SsoTokenResponse? = withContext(
        Dispatchers.IO) {
        val configStore = SwyxSsoConfigStore(this@SwyxLoginActivity)
        // Returns null without a network call if the endpoint, client id or stored verifier is
        // missing.
        val authEndpoint = configStore.getAuthorizationEndpoint() ?: return@withContext null
        val clientId = configStore.getApplicationId() ?: return@withContext null
        val scope = "openid profile email offline_access api://$clientId/SwyxWare"
        // Derives the token URL from the authorize URL, e.g. ".../oauth2/v2.0/authorize" becomes
        // ".../oauth2/v2.0/token"; every "/authorize" in the URL is replaced.
        val tokenEndpoint = authEndpoint.replace("/authorize", "/token")
        val codeVerifier = prefs.getString("swyx_sso_code_verifier", null)
            ?: return@withContext null

        Log.i(TAG, "SSO token endpoint=$tokenEndpoint")
        Log.i(TAG, "SSO token scope requested: $scope")
        Log.i(TAG, "SSO authorization endpoint=$authEndpoint")

        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", getSsoRedirectUri())
            .add("scope", scope)
            .add("code_verifier", codeVerifier)
            .build()

        val request = Request.Builder()
            .url(tokenEndpoint)
            .post(formBody)
            .build()

        // execute() blocks until the response arrives, which is why this runs on Dispatchers.IO.
        val response = OkHttpClient().newCall(request).execute()
        val body = response.body?.string()
        Log.d(TAG, "SSO token response code=${response.code}")
        // The verifier is dropped whether or not the exchange succeeds, so each code can be
        // redeemed once; a retry needs a new authorization with a fresh verifier.
        prefs.edit().remove("swyx_sso_code_verifier").apply()

        if (!response.isSuccessful || body.isNullOrBlank()) {
            Log.w(TAG, "SSO token endpoint failed: code=${response.code}, body=${body.orEmpty()}")
            return@withContext null
        }

        // Absent or blank token fields become null, and expires_in falls back to 3600 seconds; a
        // non-JSON body makes JSONObject throw.
        JSONObject(body).let { json ->
            return@withContext SsoTokenResponse(
                json.optString("access_token").ifBlank { null },
                json.optString("id_token").ifBlank { null },
                json.optString("refresh_token").ifBlank { null },
                json.optLong("expires_in", 3600L)
            )
        }
    }

    /**
     * 32 random bytes give a 43-character unpadded base64url string, the shortest verifier length
     * PKCE accepts.
     */
    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * S256 challenge: the SHA-256 of the ASCII verifier, 32 bytes, is encoded as 43 unpadded
     * base64url characters.
     */
    private fun generateCodeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    @Composable
    fun LoginContent(loginViewModel: LoginViewModel, navController: NavHostController) {
        val colors = AppTheme.colors

        observeNetworkStateFlow(loginViewModel)

        val networkStatus = loginViewModel.networkStatus

        val systemUiController = rememberSystemUiController()

        val isBannerUserDismissed = remember {
            mutableStateOf(false)
        }

        val isServerEmpty = loginViewModel.internalServer.observeAsState().value.isNullOrEmpty() &&
                loginViewModel.externalServer.observeAsState().value.isNullOrEmpty()

        // Order sets priority: no connection wins, then an auth error, then missing servers, then
        // any other error.
        val bannerText = when {
            !networkStatus -> stringResource(R.string.banner_no_connection)
            viewModel.errorMessage.value.isNotEmpty() &&
                    authError() -> stringResource(R.string.login_error_email)
            isServerEmpty -> stringResource(R.string.missing_server_settings_error)
            viewModel.errorMessage.value.isNotEmpty() -> stringResource(R.string.login_error_server)
            else -> null
        }

        val isNetworkError = !networkStatus

        // Dismissal hides the banner only while offline; with a connection any error banner stays
        // visible.
        val isBannerVisibleEffective = bannerText != null &&
                (networkStatus || !isBannerUserDismissed.value)

        // Get context
        val context = LocalContext.current

        val showCredentialsSSOLauncher = remember { mutableStateOf(false) }

        // Reruns whenever either server value changes.
        LaunchedEffect(
            loginViewModel.externalServer.observeAsState().value,
            loginViewModel.internalServer.observeAsState().value
        ) {
            loginEffect1(loginViewModel, context, showCredentialsSSOLauncher)
        }

        LaunchedEffect(networkStatus) {
            loginEffect2(networkStatus, isBannerUserDismissed)
        }

        val statusBarColor = if (isBannerVisibleEffective)
            colors.system.colorError.light.value.toColor()
        else Color.Transparent

        val isDarkMode = AppTheme.isDark()

        LaunchedEffect(isBannerVisibleEffective, isDarkMode) {
            loginEffect3(systemUiController, statusBarColor, isDarkMode)
        }

        // Reruns once per login attempt, as the counter changes.
        LaunchedEffect(loginAttemptCounter.value) {
            loginEffect4(isBannerUserDismissed)
        }

        FullTopColoredInfoBannerBox(
            visible = isBannerVisibleEffective,
            text = bannerText,
            color = colors.system.colorError.light.value.toColor(),
            textColor = colors.surface.base.value.toColor(),
            onDismiss = {
                onBannerDismissed(isNetworkError, this@SwyxLoginActivity, isBannerUserDismissed)
            },
            iconSize = 56.dp,
            iconPaddingEnd = 24.dp,
        ) { bannerPaddingModifier ->

            bannerContent(
                loginViewModel,
                isServerEmpty,
                navController,
                networkStatus,
                this@SwyxLoginActivity,
                context,
                showCredentialsSSOLauncher,
                bannerPaddingModifier
            )

        }
    }

}
