package com.ixlalio.umc.umca.viewmodel

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.ixlalio.umc.calls.CallsUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * phoneToCall holds the number. phoneNumberTextField mirrors it and adds the cursor and selection,
 * so every edit updates both.
 */
class DialpadViewModel : ViewModel() {

    // Internal mutable state flow
    private val _selectedCallerID = MutableStateFlow(ReachOverridesModel())

    // Public immutable state flow for observing
    val selectedCallerID: StateFlow<ReachOverridesModel> = _selectedCallerID.asStateFlow()


    val phoneToCall = mutableStateOf("")
    var phoneNumberTextField = mutableStateOf(TextFieldValue(""))
    var isCursorVisible by mutableStateOf(false) // Track cursor visibility state
    var showCallConnectionModeMenu by mutableStateOf(false)

    fun setSelectedCallerID(selected: ReachOverridesModel) {
        _selectedCallerID.value = selected
    }

    // Function to update the TextFieldValue
    private fun updateTextFieldValue(number: String) {
        phoneNumberTextField.value = phoneNumberTextField.value.copy(
            text = number,
            selection = TextRange(number.length) // Move the cursor to the end
        )
    }

    // Function to update the TextFieldValue and set the cursor position
    private fun updateTextFieldValue(number: String, cursorPosition: Int) {
        phoneNumberTextField.value = phoneNumberTextField.value.copy(
            text = number,
            selection = TextRange(cursorPosition.coerceIn(0, number.length)) // Set the cursor position
        )
    }

    fun addNumberOnClick(number: String) {
        // With no visible cursor, input always goes to the end, and any selection is ignored.
        if (!isCursorVisible) {
            phoneToCall.value += number
            updateTextFieldValue(phoneToCall.value)
            return
        }

        // Remove the selection and get the starting index
        val startIndex = removeSelectionAndGetStartIndex(number)

        // Update the TextFieldValue with the new cursor position
        updateTextFieldValue(phoneToCall.value, startIndex + 1)
    }

    /**
     * With no cursor the whole field is replaced by the normalized text. With a cursor the text is
     * inserted as given, and the cursor moves past all of it.
     */
    fun pasteNumberFromClipboard(number: String) {
        if (!isCursorVisible) {
            phoneToCall.value = normalizePhoneNumber(number)
            updateTextFieldValue(phoneToCall.value)
            return
        }

        // Remove the selection and get the starting index
        val startIndex = removeSelectionAndGetStartIndex(number)

        // Update the TextFieldValue with the new cursor position
        updateTextFieldValue(phoneToCall.value, startIndex + number.length)
    }

    /**
     * Removes the currently selected text in the TextFieldValue and returns the starting index
     * of the selection. Also inserts the given number at the cursor position.
     *
     * @param number The number to be added at the cursor position after removing the selection.
     * @return The starting index of the removed selection.
     */
    private fun removeSelectionAndGetStartIndex(number: String): Int {
        // Determine the start and end indexes of the selected text
        val startIndex =
            if (phoneNumberTextField.value.selection.start < phoneNumberTextField.value.selection.end) {
                phoneNumberTextField.value.selection.start
            } else {
                phoneNumberTextField.value.selection.end
            }
        val endIndex =
            if (phoneNumberTextField.value.selection.start > phoneNumberTextField.value.selection.end) {
                phoneNumberTextField.value.selection.start
            } else {
                phoneNumberTextField.value.selection.end
            }

        // Remove the selected text from the phoneToCall value up till the selected text end
        if (endIndex - startIndex != 0)
            // Selection is half-open, so end-1 drops exactly the selected chars: "12345" with
            // selection 1..3 becomes "145".
            phoneToCall.value = phoneToCall.value.removeRange(startIndex..endIndex - 1).toString()

        // With the cursor at the start, the number is simply prepended.
        if (startIndex == 0){
            phoneToCall.value = number + phoneToCall.value
            return startIndex
        }

        // Both substrings rely on phoneToCall matching the text field's text, so that the
        // selection indexes fall within it.
        val leftSubstring = phoneToCall.value.substring(0, startIndex)
        val rightSubstring = phoneToCall.value.substring(startIndex)
        // Insert the new number at the cursor position
        phoneToCall.value = leftSubstring + number + rightSubstring


        // Return the starting index of the removed selection
        return startIndex
    }

    //Function to normalize a phone number
    private fun normalizePhoneNumber(number: String): String {
        // Remove the "+" sign if it exists and store the state
        val containsPlusSign = number.startsWith("+")
        val numberWithoutPlus = number.replace(" ", "").let {
            if (containsPlusSign) it.substring(1) else it
        }

        // Drop any "(0)"
        val convertedNumber = numberWithoutPlus.replace("(0)", "")

        // Filter out any invalid characters
        val filteredNumber = convertedNumber.replace(Regex("[^0-9*#,;]"), "")

        // Re-add the "+" sign if it was originally present
        return if (containsPlusSign) "+$filteredNumber" else filteredNumber
    }

    /**
     * Normalizing already drops everything outside the allowed set. The regex therefore fails only
     * when nothing valid remains ("", "+", "()") or when a second '+' survives: "++1" normalizes
     * to "+1".
     */
    fun isNumberValid(number: String): Boolean {
        val regex = Regex("^[0-9*#;,]+$")

        // Check for the presence of letters in the number
        if (number.any { it.isLetter() }) {
            return false
        }

        // Check if the number starts with a '+' sign
        return if (number.startsWith("+")) {
            // Remove the '+' and normalize the rest of the number before validating
            val numberWithoutPlus = number.substring(1)
            // The leading '+' is cut first so that normalizing does not put it back, since the
            // regex has no '+'.
            regex.matches(normalizePhoneNumber(numberWithoutPlus))
        } else {
            // Normalize the number and validate
            regex.matches(normalizePhoneNumber(number))
        }
    }


    /**
     * Only positions 9, 10 and 11 map to ",", "+" and ";". Any other position yields an empty
     * string.
     */
    fun addNumberOnLongPress(position: Int) {
        var number: String = ""
        if (position == 9) {
            number = ","
        }
        if (position == 10) {
            number = "+"
        }
        if (position == 11) {
            number = ";"
        }

        if (!isCursorVisible) {
            phoneToCall.value += number
            updateTextFieldValue(phoneToCall.value)
            return
        }

        // Remove the selection and get the starting index
        val startIndex = removeSelectionAndGetStartIndex(number)

        // Update the TextFieldValue with the new cursor position
        updateTextFieldValue(phoneToCall.value, startIndex + number.length)
    }

    /**
     * With no visible cursor this deletes the last char, and on an empty number it only resets the
     * field.
     */
    fun backspace() {
        if (!isCursorVisible) {
            if (phoneToCall.value.isNotEmpty()) {
                phoneToCall.value =
                    phoneToCall.value.subSequence(0, phoneToCall.value.length - 1).toString()
            }
            updateTextFieldValue(phoneToCall.value)
            return
        }

        // Determine the start and end indexes of the selected text
        // It can be 1 or more characters selected as well as 0 characters selected
        val startIndex: Int =
            (if (phoneNumberTextField.value.selection.start < phoneNumberTextField.value.selection.end) {
                phoneNumberTextField.value.selection.start
            } else {
                phoneNumberTextField.value.selection.end
            }) - 1
        val endIndex =
            (if (phoneNumberTextField.value.selection.start > phoneNumberTextField.value.selection.end) {
                phoneNumberTextField.value.selection.start
            } else {
                phoneNumberTextField.value.selection.end
            }) - 1

        // Remove the selected text from the phoneToCall value
        if (endIndex - startIndex == 0) {
            // A collapsed cursor at 0 gives -1: there is nothing before it, so nothing changes.
            if (startIndex < 0) {
                return
            }
            phoneToCall.value = phoneToCall.value.removeRange(startIndex..endIndex).toString()
            updateTextFieldValue(phoneToCall.value, startIndex)
        }
        else {
            // For a real selection the shift is undone by the +1. Selection 1..3 gives 0..2, which
            // removes indexes 1 and 2 and leaves the cursor at 1.
            phoneToCall.value =
                phoneToCall.value.removeRange(startIndex + 1..endIndex).toString()
            updateTextFieldValue(
                phoneToCall.value,
                startIndex + 1
            )
        }
    }

    fun backspaceClearAll() {
        phoneToCall.value = ""
        updateTextFieldValue(phoneToCall.value)

    }

    data class DialPadNumber(
        val number: String,
        val letters: String,
    )

    fun call(view: View) {
        CallsUtils.executeCallAction(view, phoneToCall.value)
    }

    fun showCallConnectionModeTypeMenu(show: Boolean){
        showCallConnectionModeMenu = show
    }



}
