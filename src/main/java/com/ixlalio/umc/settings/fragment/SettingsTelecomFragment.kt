/*
 * Settings page with one switch that turns the call integration on or off. The switch state lives
 * in a remembered Compose state, first read from TelecomUtil. After each toggle the setting is
 * written and then read back, so the switch shows what TelecomUtil holds rather than simply the
 * tapped value. Like the other settings pages, it hosts Compose in the layout's ComposeView and
 * hides the host activity's bottom navigation while started.
 */
package com.ixlalio.umc.settings.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.telecom.TelecomUtil

/**
 * Call integration: shows the app's calls in the phone's own call screens (Android Telecom) when
 * turned on.
 */
class SettingsTelecomFragment : Fragment(R.layout.fragment_settings_coligo) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Content is set on every view creation, so returning to this page builds a fresh
        // composition.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                val textColor = AppTheme.colors.neutral.color900.value.toColor()
                // remember keeps the value only across recompositions, so a new composition reads
                // the stored setting again.
                val enabled = remember { mutableStateOf(TelecomUtil.isTelecomEnabledByUser()) }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.surface.base.value.toColor())
                        .statusBarsPadding()
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Back pops this page off the navigation stack.
                        IconButton(onClick = { findNavController().navigateUp() }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.content_description_back),
                                tint = textColor
                            )
                        }
                        // The same string serves as the page title and as the switch label below.
                        Text(stringResource(R.string.settings_call_integration), color = textColor, fontSize = 20.sp)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight 1 lets the texts take the free width, keeping the switch at the
                        // end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.settings_call_integration), color = textColor)
                            Text(
                                stringResource(R.string.settings_call_integration_description),
                                color = AppTheme.colors.neutral.color600.value.toColor(),
                                fontSize = 13.sp
                            )
                        }
                        // After writing, the value is read back from TelecomUtil; if the stored
                        // value differs from the tapped one, the switch shows the stored one.
                        Switch(
                            checked = enabled.value,
                            onCheckedChange = {
                                TelecomUtil.setTelecomEnabledByUser(it)
                                enabled.value = TelecomUtil.isTelecomEnabledByUser()
                            },
                            colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.colors.brand.color600.value.toColor())
                        )
                    }
                }
            }
        }
    }

    /**
     * Requires SwyxMainActivity as host; the cast hides its bottom navigation.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }
}
