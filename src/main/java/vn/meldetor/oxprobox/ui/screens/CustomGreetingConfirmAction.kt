/*
 * Trims the current label and passes it to onConfirm with the colour hex captured at construction;
 * a label that is empty after trimming does nothing.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomGreetingConfirmAction(
    private val onConfirm: (String, String) -> Unit,
    private val selectedColorHex: String,
    private val label: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val trimmed = customGreetingLabelValue(label).trim()
        if (trimmed.isNotEmpty()) onConfirm(trimmed, selectedColorHex)
    }
}
