/*
 * Shows a switch that turns real-time branding on or off, and a numeric account field that feeds
 * the enable call. The switch and account values are read once from RTBUtil when the content is
 * composed. After that, remembered local state drives the UI. Flipping the switch first stores the
 * user's choice through RTBUtil, then asks the view model to enable branding for the typed account
 * or to disable it, passing the current dark-mode flag.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.ui.theme.helper.RTBUtil
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.HiddenSettingsViewModel

/**
 * Hidden settings, reached through the easter egg on the about screen of both builds: real-time
 * branding (theme, pictograms and labels synced for an account) on or off.
 */
class ColigoHiddenSettingsFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Scoped to this fragment. It receives the application context rather than the fragment's on
     * each switch change.
     */
    private val viewModel: HiddenSettingsViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val appContext = requireContext().applicationContext
            // remember only keeps these across recompositions. A recreated view reads them from
            // RTBUtil again.
            var enabled by remember { mutableStateOf(RTBUtil.isRTBEnabledByUser()) }
            // A missing stored account shows as "0" rather than an empty field: null becomes 0,
            // then "0".
            var accountId by remember { mutableStateOf((RTBUtil.getRTBAccountId() ?: 0).toString()) }
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                // Captured at composition and handed to the view model when the switch changes, so
                // the flag matches the palette currently drawn.
                val isDark = AppTheme.isDark
                val textColor = AppTheme.colors.neutral.color900.value.toColor()
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    topBar = {
                        Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                            BackArrowNavAppBar(title = stringResource(R.string.coligo_hidden_settings), navController = findNavController())
                        }
                    },
                ) { innerPadding ->
                    Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp)) {
                        // The account can only be edited while branding is off, so the account
                        // that was sent cannot change while branding is active.
                        OutlinedTextField(
                            value = accountId,
                            onValueChange = { value -> accountId = value.filter { it.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !enabled,
                            singleLine = true,
                            label = { Text(stringResource(R.string.coligo_rtb_account)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.coligo_rtb), modifier = Modifier.weight(1f), color = textColor,
                                style = MaterialTheme.typography.body1)
                            // On enabling, an empty or overflowing account string fails
                            // toIntOrNull and is sent as 0, e.g. "" or "99999999999" both give 0.
                            // The preference is written before the view model call, and the local
                            // state changes last.
                            Switch(
                                checked = enabled,
                                onCheckedChange = { on ->
                                    RTBUtil.setRTBEnabledByUser(on)
                                    if (on) viewModel.onEnableRtb(appContext, accountId.toIntOrNull() ?: 0, isDark)
                                    else viewModel.onDisableRtb(appContext, isDark)
                                    enabled = on
                                },
                                colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.colors.brand.color600.value.toColor()),
                            )
                        }
                    }
                }
            }
        }
    }
}
