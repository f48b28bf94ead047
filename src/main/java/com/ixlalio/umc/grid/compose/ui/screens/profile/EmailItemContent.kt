/*
 * Renders one row of an indexed lazy list of email addresses. It receives the item scope, the row
 * index, the composer and the change flags, and either skips the row or draws a
 * ContactFieldComponent for items[index]. The row keeps its own text state and reports each
 * keystroke to MyProfileViewModel with a validity flag and an error text. When editing finishes it
 * writes the value back as an Email that keeps the row's label, and it removes entries by index.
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
import com.ixlalio.umc.grid.compose.viewmodel.Email
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.findByLabel

internal class EmailItemContent(
    private val items: List<Email>,
    private val profileViewModel: MyProfileViewModel,
    private val emailOptions: List<MyProfileViewModel.DialogType>,
    private val focusNewEmail: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Record which arguments changed since the last composition.
        var dirty = changed
        // Bits 1 and 2 of changed describe scope; when the caller leaves both clear, the composer
        // is asked, and 0b0100 is set if scope changed or 0b0010 if it did not.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index works the same way in bits 4 and 5: 0b00100000 when it changed, 0b00010000
        // when it did not.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }

        // The body runs when the masked flags differ from 0b10010010; for example, with changed =
        // 0 and a new index, dirty gets 0b00100000 instead of 0b00010000, so the test is true.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val email = items[index]
            // This group must be closed by endReplaceGroup below, and the remembered values in
            // this row are stored inside it.
            composer.startReplaceGroup(-1198330153)

            // The local text is keyed on the stored address and the index; if either changes it
            // resets to email.email, otherwise typed text survives recomposition.
            val (emailValue, setEmailValue) = remember(key1 = email.email, key2 = index) {
                mutableStateOf(email.email)
            }

            val focusRequester = remember { FocusRequester() }
            val context = LocalContext.current

            // Only the row at tempEmailList.lastIndex asks for focus, and only while focusNewEmail
            // is true; with three entries only index 2 qualifies.
            ContactFieldComponent(
                phoneViewModel = profileViewModel,
                fieldName = stringResource(id = R.string.email),
                fieldValue = emailValue,
                options = emailOptions,
                selectedDialogType = emailOptions.findByLabel(email.label),
                valueChanged = remember(profileViewModel, index, emailValue, context) {
                    // Runs on each edit: a failed emailFVLProfile check marks the row invalid with
                    // the localized format error, and a passing one marks it valid with an empty
                    // error. The raw text is then stored, and checkEmailAddressChanged runs last.
                    fun (newValue: String) {
                        if (!emailFVLProfile(newValue)) {
                            profileViewModel.updateEmailValidity(index, false)
                            profileViewModel.updateEmailError(
                                index,
                                context.getString(
                                    R.string.coligo_email_format_error
                                )
                            )
                        } else {
                            profileViewModel.updateEmailValidity(index, true)
                            profileViewModel.updateEmailError(index, "")
                        }
                        profileViewModel.updateTempEmail(index, newValue)
                        profileViewModel.checkEmailAddressChanged()
                    }
                },
                onEditingFinished = remember(setEmailValue, profileViewModel, index, email) {
                    // The final text goes into the local state and into the view model as an Email
                    // carrying the row's existing label, so finishing an edit leaves the label
                    // unchanged.
                    fun (newValue: String) {
                        setEmailValue(newValue)
                        profileViewModel.updateTempEmail(
                            index,
                            Email(
                                email = newValue,
                                label = email.label
                            )
                        )
                        profileViewModel.checkEmailAddressChanged()
                    }
                },
                onRemoval = remember(profileViewModel, index) {
                    fun () {
                        // Removal is by position, so index must still match the view model's
                        // entry; isProfileDataChanged is called afterwards.
                        profileViewModel.removeEmail(index)
                        profileViewModel.isProfileDataChanged()
                    }
                },
                focusRequester = focusRequester,
                requestFocus = index == profileViewModel.tempEmailList.lastIndex && focusNewEmail.value,
                invalidInputMessage = stringResource(R.string.coligo_email_format_error)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the composer keeps the row's previous output.
            composer.skipToGroupEnd()
        }
    }
}
