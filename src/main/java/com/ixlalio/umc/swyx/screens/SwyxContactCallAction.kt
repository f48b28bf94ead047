/*
 * Runs the call action for a contact. Local contacts have their number resolved and dialled inside
 * a coroutine launched on the supplied scope. Other contacts are dialled directly with the view
 * model's number. When dialling fails, the user is taken from the contact details screen to the
 * dial pad with the unresolved number prefilled, so they can still edit and place the call.
 */
package com.ixlalio.umc.swyx.screens

import android.util.Log
import android.view.View
import androidx.navigation.NavController
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragmentDirections
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwyxContactCallAction constructor(
    private val viewModel: SwyxContactDetailsViewModel,
    private val coroutineScope: CoroutineScope,
    private val view: View,
    private val navController: NavController
) : suspend (CoroutineScope) -> Unit {
    suspend override operator fun invoke(scope: CoroutineScope) {
        // The outer catch only sees failures from the direct-dial path or from starting the
        // coroutine. Because launch returns at once, errors inside the local-contact coroutine are
        // handled by that coroutine's own catch instead.
        try {
            if (viewModel.isLocalContact) {
                // Local contacts need their number resolved before dialing
                coroutineScope.launch {
                    val phoneNumber = viewModel.getNumberToCall()
                    try {
                        Log.i(
                            TAG,
                            "numberToCall $phoneNumber"
                        )
                        val resolvedPhoneNumber =
                            PhoneNumberHelper.resolvePhoneNumber(
                                App.appContext,
                                phoneNumber, true
                            )
                        Log.i(
                            TAG,
                            "Resolved Phone Number :: $resolvedPhoneNumber"
                        )
                        CallsUtils.executeCallAction(view, resolvedPhoneNumber)
                    } catch (e: Exception) {
                        // Unlike the outer fallback, this one skips navigation when the number is
                        // empty, so a contact with no number leaves the screen unchanged.
                        if (viewModel.getNumberToCall().length > 0) {
                            Log.i(
                                TAG,
                                "Open contact details with ${viewModel.getNumberToCall()}"
                            )
                            val action =
                                SwyxContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentDialpad(
                                    viewModel.getNumberToCall()
                                )
                            navController.navigate((action))
                        }
                    }
                }
            } else {
                CallsUtils.executeCallAction(view, viewModel.getNumberToCall())
            }
        } catch (e: Exception) {
            val action =
                SwyxContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentDialpad(
                    viewModel.getNumberToCall()
                )
            navController.navigate((action))
        }
    }
}
