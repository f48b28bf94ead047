/*
 * Renders one row of an indexed lazy list of phone numbers. It receives the item scope, the row
 * index, the composer and the change flags, and either skips the row or draws a
 * ContactFieldComponent for items[index]. Keystrokes are checked and reported to
 * MyProfileViewModel together with a validity flag and an error message. When editing finishes,
 * the value is written back as a PhoneNumber with the same label, and removal goes by index.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.galvevik.vera.R
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.findByLabel

internal class PhoneItemContent(
    private val items: List<PhoneNumber>,
    private val profileViewModel: MyProfileViewModel,
    private val phoneOptions: List<MyProfileViewModel.DialogType>,
    private val focusNewPhone: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Record which arguments changed since the last composition.
        var dirty = changed
        // Bits 1 and 2 of changed describe scope; if the caller left them clear, the composer
        // decides, setting 0b0100 for changed or 0b0010 for unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Bits 4 and 5 carry the same answer for index: 0b00100000 when changed, 0b00010000 when
        // not.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }

        // The body runs unless the masked flags equal 0b10010010; for example, a changed scope
        // sets 0b0100 rather than 0b0010, so bit 1 stays clear and the row recomposes.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val phoneNumber = items[index]
            // Paired with endReplaceGroup below; the remembered state and focus requester for this
            // row live in this group.
            composer.startReplaceGroup(1915840517)

            // The text state resets to phoneNumber.number whenever the stored number or the index
            // changes; otherwise typed text is kept across recompositions.
            val (phone, setPhone) = remember(key1 = phoneNumber.number, key2 = index) {
                mutableStateOf(phoneNumber.number)
            }
            val focusRequester = remember { FocusRequester() }
            val context = LocalContext.current

            // Focus is requested only for the row at tempPhoneNumberList.lastIndex while
            // focusNewPhone is true; with two numbers, only index 1 qualifies.
            ContactFieldComponent(
                phoneViewModel = profileViewModel,
                fieldName = stringResource(R.string.phone_number),
                fieldValue = phone,
                options = phoneOptions,
                selectedDialogType = phoneOptions.findByLabel(phoneNumber.label),
                valueChanged = remember(profileViewModel, index, phone, context) {
                    // On every edit, phoneFVLProfile decides validity: a failure stores false and
                    // the localized format error, and a success stores true and an empty error.
                    // The raw text is then written, and checkPhoneNumberChanged runs last.
                    fun (newValue: String) {
                        if (!phoneFVLProfile(newValue)) {
                            profileViewModel.updatePhoneValidity(index, false)
                            profileViewModel.updatePhoneError(
                                index,
                                context.getString(R.string.coligo_phone_number_format_error)
                            )
                        } else {
                            profileViewModel.updatePhoneValidity(index, true)
                            profileViewModel.updatePhoneError(index, "")
                        }
                        profileViewModel.updateTempPhoneNumber(index, newValue)
                        profileViewModel.checkPhoneNumberChanged()
                    }
                },
                onEditingFinished = remember(setPhone, profileViewModel, index, phoneNumber) {
                    fun (newValue: String) {
                        // The final text is stored locally and passed on as a PhoneNumber that
                        // keeps the row's current label.
                        setPhone(newValue)
                        profileViewModel.updateTempPhoneNumber(
                            index,
                            PhoneNumber(newValue, phoneNumber.label)
                        )
                        profileViewModel.checkPhoneNumberChanged()
                    }
                },
                onRemoval = remember(profileViewModel, index) {
                    fun () {
                        // Removal goes by position, and unlike the email row, no change check
                        // follows it here.
                        profileViewModel.removePhoneNumber(index)
                    }
                },
                focusRequester = focusRequester,
                requestFocus = index == profileViewModel.tempPhoneNumberList.lastIndex && focusNewPhone.value,
                invalidInputMessage = stringResource(R.string.coligo_phone_number_format_error)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // No relevant flag changed, so the previous output for this row is reused.
            composer.skipToGroupEnd()
        }
    }
}
